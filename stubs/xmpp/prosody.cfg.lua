-- Stand-in for the app's XMPP server, used by the tests (not part of the app).
-- Debian's prosody 0.12 on 127.0.0.1:5222 for the domain im.example (Constants.IM.xmppDomain),
-- rooms on conference.im.example. schoolstub.XmppServer starts it with
--   prosody --config stubs/xmpp/prosody.cfg.lua
-- and the environment SCHOOLSTUB_XMPP_DIR (its own data, pid and log files) and
-- SCHOOLSTUB_XMPP_MODULES (this directory, for mod_boxiao_muc). Accounts are written into the data
-- directory by the stand-in for every user it knows (internal_plain storage).
-- The app logs in with jabber:iq:auth (Smack 3.2.1 without SASL) over an unencrypted link.

local dir = ENV_SCHOOLSTUB_XMPP_DIR or "/tmp/schoolstub-xmpp"
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { { levels = { min = ENV_SCHOOLSTUB_XMPP_LOGLEVEL or "info" }, to = "file", filename = dir .. "/prosody.log" } }
plugin_paths = { ENV_SCHOOLSTUB_XMPP_MODULES or "stubs/xmpp" }
daemonize = false

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "legacyauth"; "disco"; "presence"; "message"; "iq";
	"offline"; "ping"; "time"; "version";
}
modules_disabled = { "s2s"; "tls"; "posix" }

authentication = "internal_plain"
storage = "internal"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
s2s_require_encryption = false
allow_registration = false
limits = { c2s = { rate = "10mb/s" } }

VirtualHost "im.example"
	modules_enabled = { "boxiao_muc" }
	boxiao_muc_host = "conference.im.example"

Component "conference.im.example" "muc"
	modules_enabled = { "boxiao_muc" }
	restrict_room_creation = false
	max_history_messages = 50
	muc_room_default_persistent = true

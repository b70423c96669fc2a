-- Stand-in for the app's XMPP server, used by the tests (not part of the app).
-- The app's own IQ namespace boxiao:x:muc, sent to the user's server (no 'to'):
--   <admin xmlns="boxiao:x:muc"><optType>getRooms</optType></admin>            (get)
--     -> <rooms><room jid owners publicRoom><member>u@D</member>...</room>...</rooms> (members: not the owners)
--   <admin ...><optType>getMembers</optType><roomJID>R@conference.D</roomJID></admin> (get)
--     -> <room jid owners publicRoom><member/>...</room>
--   <admin ...><optType>quitRoom</optType><roomJID>R@conference.D</roomJID></admin>   (set)
--     -> <quitroom><roomJID>R@...</roomJID><result>true</result></quitroom>, affiliation dropped
--        (an owner's is kept, result false: the app stays in the room to hand it over)
-- Rooms are those of the MUC component named by boxiao_muc_host; publicRoom is 0 only for rooms
-- whose data marks them as a circle's room (boxiao_circle).
-- Loaded on the MUC component instead, it adds to the room configuration form the fields the
-- app's XmppMuc.createRoom answers and prosody's form lacks (allowinvites, enablelogging,
-- passwordprotectedroom, maxusers, as the app's original server offered them); allowinvites
-- is prosody's "members may invite".
local jid_bare = require "util.jid".bare;

local xmlns = "boxiao:x:muc";
local muc_host = module:get_option_string("boxiao_muc_host", "conference." .. module.host);

local st = require "util.stanza";

if module:get_host_type() == "component" then
	module:hook("muc-config-form", function(event)
		table.insert(event.form, { name = "muc#roomconfig_allowinvites", type = "boolean",
			label = "Allow occupants to invite others", value = event.room._data.allow_member_invites or false });
		table.insert(event.form, { name = "muc#roomconfig_enablelogging", type = "boolean",
			label = "Log room conversations", value = event.room._data.boxiao_logging or false });
		table.insert(event.form, { name = "muc#roomconfig_passwordprotectedroom", type = "boolean",
			label = "Password protected", value = event.room:get_password() ~= nil });
		table.insert(event.form, { name = "muc#roomconfig_maxusers", type = "list-single",
			label = "Maximum occupants", value = tostring(event.room._data.boxiao_maxusers or 200),
			options = { "10", "20", "30", "50", "100", "200", "500" } });
	end, -100);
	-- Smack 3.2.1 grants and revokes ownership with items in muc#owner (the older form of
	-- XEP-0045 the app's original server took); prosody takes affiliation items in muc#admin.
	module:hook("iq-set/bare/http://jabber.org/protocol/muc#owner:query", function(event)
		local query = event.stanza.tags[1];
		if query:get_child("item") and not query:get_child("x", "jabber:x:data") and not query:get_child("destroy") then
			local admin = st.clone(event.stanza);
			admin.tags[1].attr.xmlns = "http://jabber.org/protocol/muc#admin";
			return module:fire_event("iq-set/bare/http://jabber.org/protocol/muc#admin:query",
				{ origin = event.origin, stanza = admin });
		end
	end, 10);
	module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
		event.room._data.allow_member_invites = event.value and true or nil;
	end);
	module:hook("muc-config-submitted/muc#roomconfig_enablelogging", function(event)
		event.room._data.boxiao_logging = event.value;
	end);
	module:hook("muc-config-submitted/muc#roomconfig_maxusers", function(event)
		event.room._data.boxiao_maxusers = tonumber(event.value);
	end);
	return;
end

local function muc()
	local host = prosody.hosts[muc_host];
	return host and host.modules.muc;
end

local function room_element(name, room)
	local owners, members = {}, {};
	for jid, affiliation in room:each_affiliation() do
		if affiliation == "owner" then
			table.insert(owners, jid);
		end
		if affiliation == "admin" or affiliation == "member" then
			table.insert(members, jid);
		end
	end
	table.sort(owners);
	table.sort(members);
	local public = room._data.boxiao_circle and "0" or "1";
	local el = st.stanza(name, { xmlns = name == "room" and xmlns or nil, jid = room.jid,
		owners = table.concat(owners, ","), publicRoom = public });
	for _, jid in ipairs(members) do
		el:text_tag("member", jid);
	end
	return el;
end

local function affiliated(room, user)
	local a = room:get_affiliation(user);
	return a == "owner" or a == "admin" or a == "member";
end

local function handle(event)
	local origin, stanza = event.origin, event.stanza;
	local admin = stanza.tags[1];
	local opt = admin:get_child_text("optType");
	local room_jid = admin:get_child_text("roomJID");
	local user = jid_bare(stanza.attr.from);
	local m = muc();
	if not m then
		origin.send(st.error_reply(stanza, "cancel", "service-unavailable", "no MUC service"));
		return true;
	end
	if opt == "getRooms" and stanza.attr.type == "get" then
		local reply = st.reply(stanza):tag("rooms", { xmlns = xmlns });
		for room in m.each_room() do
			if affiliated(room, user) then
				reply:add_child(room_element("room", room));
			end
		end
		origin.send(reply);
	elseif opt == "getMembers" and stanza.attr.type == "get" and room_jid then
		local room = m.get_room_from_jid(jid_bare(room_jid));
		if not room then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
		else
			origin.send(st.reply(stanza):add_child(room_element("room", room)));
		end
	elseif opt == "quitRoom" and stanza.attr.type == "set" and room_jid then
		local room = m.get_room_from_jid(jid_bare(room_jid));
		-- An owner keeps the room until handing it over (grant, tips, then revoke self), which the
		-- app does right after this request; "true" would make it leave the room at once.
		local ok = room and room:get_affiliation(user) ~= "owner" and room:set_affiliation(true, user, "none") or false;
		origin.send(st.reply(stanza):tag("quitroom", { xmlns = xmlns })
			:text_tag("roomJID", room_jid):text_tag("result", ok and "true" or "false"));
	else
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
	end
	return true;
end

-- A room's presence to a user may carry several status codes (201 new room, 110 self); Smack
-- 3.2.1 keeps only the last one and creates a room only when that is 201, as the app's original
-- server sent it: 201 goes last.
module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then
		return;
	end
	local created;
	for _, tag in ipairs(x.tags) do
		if tag.name == "status" and tag.attr.code == "201" then
			created = tag;
		end
	end
	if created and x.tags[#x.tags] ~= created then
		x:maptags(function(tag)
			if tag == created then
				return nil;
			end
			return tag;
		end);
		x:add_direct_child(created);
	end
end, 1000);

-- The circle server's group chats (schoolstub.CircleApi, sent by XmppServer from the push
-- account only; set):
--   <circle xmlns="boxiao:x:muc" room="R" owner="u"><member>m</member>...</circle>
--     makes or updates R@muc_host as a circle's room (boxiao_circle): persistent, members-only,
--     with that owner and exactly those members (members kicked from the room stay out);
--   <circle xmlns="boxiao:x:muc" room="R" destroy="true"/> destroys it.
local push_account = module:get_option_string("boxiao_push_account", "bxpush@" .. module.host);
module:hook("iq-set/self/" .. xmlns .. ":circle", function(event)
	local origin, stanza = event.origin, event.stanza;
	local circle, m = stanza.tags[1], muc();
	if jid_bare(stanza.attr.from) ~= push_account or not m or not circle.attr.room then
		origin.send(st.error_reply(stanza, "auth", "forbidden"));
		return true;
	end
	local room_jid = circle.attr.room .. "@" .. muc_host;
	local room = m.get_room_from_jid(room_jid);
	if circle.attr.destroy == "true" then
		if room then
			room:destroy(nil, "The circle's group chat was closed.");
		end
	else
		room = room or m.create_room(room_jid);
		room._data.boxiao_circle = true;
		room:set_persistent(true);
		room:set_members_only(true);
		local keep = { [circle.attr.owner .. "@" .. module.host] = "owner" };
		for member in circle:childtags("member") do
			keep[member:get_text() .. "@" .. module.host] = "member";
		end
		local drop = {};
		for jid, affiliation in room:each_affiliation() do
			if not keep[jid] and affiliation ~= "outcast" then
				table.insert(drop, jid);
			end
		end
		for _, jid in ipairs(drop) do
			room:set_affiliation(true, jid, "none");
		end
		for jid, affiliation in pairs(keep) do
			local now = room:get_affiliation(jid);
			if now ~= affiliation and now ~= "outcast" then
				room:set_affiliation(true, jid, affiliation);
			end
		end
		room:save(true);
	end
	origin.send(st.reply(stanza));
	return true;
end);

-- Sent without 'to', the request is addressed to the user's own account (iq/self).
module:hook("iq/self/" .. xmlns .. ":admin", handle);
module:hook("iq/host/" .. xmlns .. ":admin", handle);

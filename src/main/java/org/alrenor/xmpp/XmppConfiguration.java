/*
 * Holds one set of XMPP connection parameters (host, domain, ports, credentials, resource) in a
 * lazily created process-wide instance. setConnectionParams overwrites all of them at once, and
 * the getters read them back. The instance observes itself, but update does nothing and no code
 * here calls notifyObservers.
 */
package org.alrenor.xmpp;

import java.util.Observable;
import java.util.Observer;

public class XmppConfiguration extends Observable implements Observer {

	private String host;
	private int port;
	private int boshPort;
	private String domain;
	private String user, pwd;
	private String resource;
	private static XmppConfiguration instance;

	public static XmppConfiguration getInstance() {
		if (instance == null) {
			instance = new XmppConfiguration();
			// Runs only on creation, so the self-observer is added once. Observable.addObserver
			// also ignores an observer that is already registered.
			instance.registerSelfAsObserver();
		}
		return instance;
	}

	/**
	 * Replaces every field in a single call, so a caller must pass all values. Fields not passed
	 * in become whatever the arguments hold.
	 */
	public void setConnectionParams(String host, String domain, int port,
			int boshPort, String user, String pwd, String resource) {
		this.host = host;
		this.domain = domain;
		this.port = port;
		this.boshPort = boshPort;
		this.user = user;
		this.pwd = pwd;
		this.resource = resource;
	}

	public String getResource() {
		return this.resource;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	private void registerSelfAsObserver() {
		this.addObserver(instance);
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return pwd;
	}

	@Override
	public String toString() {
		return "XmppConfiguration [user=" + user + ", pwd=" + pwd
				+ ", resource=" + resource + ", host=" + host + ", port="
				+ port + ", boshPort=" + boshPort + ", domain=" + domain + "]";
	}

	@Override
	public void update(Observable observable, Object data) {
	}
}

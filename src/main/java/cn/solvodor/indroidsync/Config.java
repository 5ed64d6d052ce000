/*
 * Holds the module name that an outgoing request's packet is addressed to.
 */
package cn.solvodor.indroidsync;

/**
 * Names the module a request goes out under.
 */
public class Config {
	private final String mModule;

	public Config(String module) {
		mModule = module;
	}

	public String getModule() {
		return mModule;
	}
}

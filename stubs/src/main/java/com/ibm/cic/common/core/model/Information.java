// Stand-in for the installer's model module: the name, description and provider of content.
package com.ibm.cic.common.core.model;

public class Information {
	private final String name;
	private final String description;
	private final String provider;

	public Information(String name, String description, String provider) {
		this.name = name;
		this.description = description;
		this.provider = provider;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getProvider() {
		return provider;
	}
}

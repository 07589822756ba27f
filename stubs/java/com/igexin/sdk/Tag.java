// Stand-in for the Getui push SDK's Tag: not the real SDK; lets the project's code run here.
package com.igexin.sdk;

/**
 * A push tag: a name the backend can target pushes at.
 */
public class Tag {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

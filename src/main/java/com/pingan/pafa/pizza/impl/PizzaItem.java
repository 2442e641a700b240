/*
 * Immutable holder of one configuration item: its group, its key within that group, and its text
 * content, all fixed by the constructor.
 */
package com.pingan.pafa.pizza.impl;

/**
 * 配置项: 组、键及内容.
 */
public class PizzaItem {

	private final String group;

	private final String key;

	private final String content;

	public PizzaItem(String group, String key, String content) {
		this.group = group;
		this.key = key;
		this.content = content;
	}

	public String getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}

	public String getContent() {
		return content;
	}

}

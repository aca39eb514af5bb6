/*
 * Binds the JSON array under key "channel" to a list of Channel, alongside the inherited operation
 * code and message.
 */
package org.belrenex.android.service.parser;

import java.util.List;

import org.belrenex.android.model.Channel;

public class ChannelsResponse extends AbstractResponse {

	private List<Channel> channel;

	public List<Channel> getChannel() {
		return channel;
	}

	public void setChannel(List<Channel> channel) {
		this.channel = channel;
	}

}

/*
 * Shows an audio or video player inside a container and relays the player's control-visibility
 * events. show stops any current playback, clears and shows the container, inflates a layout, and
 * builds a PlayViewController with a fresh PlayInstance and this object as its bookmark listener.
 * The controller then reports onLoad, onUnload and onIdle, and the listener kept from onLoad is
 * the one a click on the player view toggles. hide and stop send STOP to the current controller,
 * if one has been built.
 */
package com.evletor.rfm.view.preview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evletor.js.JsHandler;
import com.evletor.media.PlaybackMediaPlayer;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.player.PlayControl;
import com.evletor.rfm.view.player.PlayInstance;
import com.evletor.rfm.view.player.PlayViewController;

/**
 * <b>Usage</b> : Preview audio or video file
 *
 */
public class MediaPreview implements PlayControl.BookmarkListener
{
	private final Context context;
	private final ViewGroup container;
	private final JsHandler callbacks;
	private PlayViewController player;
	private PlayControl.ControlVisibilityListener listener;

	public MediaPreview(Context context, ViewGroup container, JsHandler jsHandler)
	{
		this.context = context;
		this.container = container;
		this.callbacks = jsHandler;
	}

	/**
	 * Show audio or video player view
	 */
	public void show(Item item)
	{
		stop();
		if (container != null) {
			container.setVisibility(View.VISIBLE);
			container.removeAllViews();
		}

		// The item must be an ItemFile or the cast throws; readOnly true picks the audio layout
		// and false picks the video layout.
		View rootView = LayoutInflater.from(context).inflate(((ItemFile)item).readOnly ? R.layout.preview_audio : R.layout.preview_video, container);
		PlayInstance instance = new PlayInstance(context, false);
		player = new PlayViewController(context, rootView, item,
										new View.OnClickListener()
										{
											@Override
											public void onClick(View v) {
												// The listener is null before onLoad and after
												// onUnload, so clicks in those periods do nothing.
												if (listener != null)
													listener.onToggle();
											}
										},
										instance, this, callbacks, true, false, 0);
		// The controller can only be set after the PlayViewController exists, because it comes
		// from that object.
		instance.setListener(player.getController());
	}

	public void hide()
	{
		if (container != null)
			container.setVisibility(View.GONE);

		stop();
	}

	public void stop()
	{
		if (player != null)
			player.getCallback().sendCommand(PlaybackMediaPlayer.PlayerCommand.STOP);
	}

	@Override
	public void onLoad(PlayControl.ControlVisibilityListener listener, int status)
	{
		this.listener = listener;
		listener.onShow();
	}

	@Override
	public void onUnload(PlayControl.ControlVisibilityListener listener, int status)
	{
		this.listener = null;
		listener.onHide();
	}

	@Override
	public void onIdle(PlayControl.ControlVisibilityListener listener, int status)
	{
		listener.onHide();
	}
}

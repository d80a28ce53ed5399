package com.galvanix.accesscontrol.lib.notifications.messages;

/**
 * A push message, whichever push service delivered it.
 */
public interface IRemoteMessage {
    String getTitle();

    String getMessage();

    String getFrom();

    String getIcon();

    String getGUID();

    String getSound();

    String getChannelId();
}

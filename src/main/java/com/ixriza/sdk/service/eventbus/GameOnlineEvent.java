package com.ixriza.sdk.service.eventbus;

/**
 * Posted on EventBus when the game's player goes online.
 */
public class GameOnlineEvent {
}

package com.telvatec.socket;

/**
 * {@link IMessageCompletionHandler} is used to handle messages completed by
 * the {@link ReadBuffer}
 * 
 */
public interface IMessageCompletionHandler {

    void onMessage(byte[] message);
    void onConnect();
    void onDisconnect();

}

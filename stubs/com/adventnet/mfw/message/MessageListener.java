// Stand-in for the maker's message framework (com.adventnet.mfw.message.MessageListener).
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}

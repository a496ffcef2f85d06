// Stand-in for the cast companion library's VideoCastConsumerImpl (not served by any registry): the base the app's cast consumers extend.
package com.google.sample.castcompanionlibrary.cast.callbacks;

/**
 * Unlike the library's class, it gives the callbacks no empty bodies, so a subclass must implement
 * all four.
 */
public abstract class VideoCastConsumerImpl implements IVideoCastConsumer {
}

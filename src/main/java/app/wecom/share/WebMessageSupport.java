/*
 * Three values: web message listener, web message port, or unsupported.
 */
package app.wecom.share;

public enum WebMessageSupport { WEB_MESSAGE_LISTENER, WEB_MESSAGE_PORT, UNSUPPORTED }

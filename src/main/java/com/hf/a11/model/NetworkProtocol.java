package com.hf.a11.model;

/**
 * The module's network settings, handed to ATCommandListener.onExitCMDMode.
 */
public class NetworkProtocol {
}

/*
 * Lists connection stages, each with a fixed integer code from 1 to 4.
 */
package com.cyrifen.client.comms;

enum ConnectionState {
  NotConnected(1),
  ConnectedToHotspot(2),
  CheckingAdmin(3),
  WaitingForAdmin(4)
  ;

  final int code;

  private ConnectionState(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}

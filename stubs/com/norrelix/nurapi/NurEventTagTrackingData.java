// Stand-in for the RFID reader SDK: an event the app receives but does not read.
package com.norrelix.nurapi;

public class NurEventTagTrackingData {
}

/*
 * Enum of two broadcast action values, CLOSE_ALL and CLOSE_ALL_EXCEPT_HOME.
 */
package com.veldarex.lastgrab.models;

public enum BroadcastActionModel {

    CLOSE_ALL,
    CLOSE_ALL_EXCEPT_HOME

}

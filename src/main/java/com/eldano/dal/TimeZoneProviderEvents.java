/*
 * Empty class with no listener interfaces or other members.
 */
package com.eldano.dal;

public class TimeZoneProviderEvents {
}

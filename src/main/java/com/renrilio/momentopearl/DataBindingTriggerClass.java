/*
 * Empty class that carries only warning-suppression annotations and declares no members.
 */
package com.renrilio.momentopearl;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DataBindingTriggerClass {
}

/*
 * Empty final class with no fields, constructors or methods.
 */
package com.dranenex.bpm.script.custom;

public final class BPM {
}

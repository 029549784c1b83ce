/*
 * Reuses MainActivity unchanged under a separate activity class name.
 */
package cz.brivotra.strazce

class OpenDevicesActivity : MainActivity()

package fr.evlevel.android.compagnon.automation;

/**
 * A saved light setting. Only listed by Configuration so far.
 */
public class LightPreset {
}

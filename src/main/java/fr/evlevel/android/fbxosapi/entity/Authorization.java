package fr.evlevel.android.fbxosapi.entity;

/**
 * The answer to an app authorization request, once the user granted it on the box.
 */
public class Authorization {
}

package fr.evlevel.android.compagnon;

/**
 * A screen opened with a shared-element transition. The window of the app's themes already has
 * activity transitions enabled, so subclasses only postpone and start them.
 */
public abstract class AbstractTransitionActivity extends AbstractBaseActivity {
}

package fr.evlevel.android.compagnon;

/**
 * Base of the screens that host the main menu; fragments shown inside them go back instead of
 * finishing the screen.
 */
public abstract class AbstractMenuActivity extends AbstractBaseActivity {
}

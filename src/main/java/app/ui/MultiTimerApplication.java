package app.ui;

/**
 * The application class of the app; MultiTimerFreeApplication extends it.
 */
public class MultiTimerApplication extends AppContext {
}

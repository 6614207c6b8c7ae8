package org.mivinia.multitimer;

import app.ui.MultiTimerBackupAgent;

/**
 * Backup and restore functionality.
 */

public class MultiTimerFreeBackupAgent extends MultiTimerBackupAgent
{
}

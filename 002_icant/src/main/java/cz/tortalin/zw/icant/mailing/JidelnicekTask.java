package cz.tortalin.zw.icant.mailing;

import java.util.TimerTask;

/**
 * Trida JidelnicekTask.java dedi z predka TimerTask.
 * @see java.util.TimerTask
 */
public class JidelnicekTask extends TimerTask {

/**
 * The task has no state and its run does nothing, so scheduling it has no effect.
 */
public JidelnicekTask() {

}
/*
 * (non-Javadoc)
 * 
 * @see java.util.TimerTask#run()
 */
@Override
public void run() {
  // zatim nic nedela
}
}

/*
 * Shared base for the Q&A and visit screen tests. It runs them under Robolectric and gives them an
 * application context for building intents.
 */
package cn.lanroren.doc.qa;

import android.content.Context;

import cn.lanroren.doc.Screens;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the Q&A and visit screen tests: the doctor logged in through LoginAty. */
@RunWith(RobolectricTestRunner.class)
public abstract class Session extends Screens {

    protected final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts logged in.
     */
    @Before
    public void login() {
        logIn();
    }
}

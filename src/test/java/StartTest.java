import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void initStopsAtTheRegistrationCheck() throws Exception {
        AppletHost host = new AppletHost("text", "Title");
        Thread init = AppletHost.initInBackground(host.join(new sinusgradtitle(), 300, 60));
        host.awaitStatus("ERROR! The demicron parameter must be specified!");
        assertTrue("init returned", init.isAlive());

        AppletHost wrong = new AppletHost("demicron", "not the registration");
        AppletHost.initInBackground(wrong.join(new sinusgradtitle(), 300, 60));
        wrong.awaitStatus("ERROR! The demicron parameter is incorrect!");
    }
}

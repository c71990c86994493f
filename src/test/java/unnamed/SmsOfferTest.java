/*
 * Drives the SMS purchase offer through a Handset and checks GameLogic fields, the glue5_sms
 * record and the stub Connection's sent buffer. The send helper presses left soft until the offer
 * fires, then polls while purchaseState is 1 so that assertions see the settled answer. The stub
 * refuses every send unless answerPaid(true) was called. That flag and GameData.maxAttempts are
 * static, so the tests that change them reset them in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** SMS offers (34 -> 35) sent through SmsSender; results and counts in glue5_sms. */
public class SmsOfferTest {
    /** Pages the open offer (34) with left soft until it sends, then waits for the sender's answer. */
    static void send(Handset h) throws Exception {
        GameLogic g = h.game;
        // Count taken before pressing; a change in it marks a sent message even if purchaseState
        // is already back at 0.
        int sent = g.attemptCounts[g.currentLevel];
        // At most ten presses, stopping once purchaseState leaves 0 or the count moves.
        for (int i = 0; i < 10 && g.purchaseState == 0 && g.attemptCounts[g.currentLevel] == sent; i++) {
            CampPlay.key(h, Handset.SOFT_LEFT);
        }
        // Waits at most 400 × 5 ms = 2 s for the answer to leave state 1.
        for (int i = 0; i < 400 && g.purchaseState == 1; i++) {
            Thread.sleep(5);
        }
    }

    @Test
    public void unpaidOfferFailsTakesTheAttemptBackAndTheGameGoesOn() throws Exception {
        Handset h = CampPlay.toCampaign();
        GameLogic g = h.game;
        CampPlay.key(h, Handset.SOFT_RIGHT);
        CampPlay.key(h, Handset.DOWN);
        CampPlay.key(h, '5');
        assertEquals(34, g.currentScene);
        // answerPaid was not called, so the stub throws "unpaid" and the offer ends in state 2.
        send(h);
        assertEquals(35, g.currentScene);
        assertEquals(2, g.purchaseState);
        assertEquals(0, g.attemptCounts[0]);
        byte[] sms = CampPlay.record("glue5_sms");
        assertEquals(38, sms.length);
        assertEquals(0, sms[3]);
        assertEquals(0, sms[32]);
        h.step(10);
        CampPlay.key(h, Handset.SOFT_RIGHT);
        assertEquals(4, g.currentScene);
        // Nothing was granted: savedValues[0] stays 0, and 5 reopens the offer.
        assertEquals(0, g.savedValues[0]);
        CampPlay.key(h, '5');
        assertEquals(34, g.currentScene);
    }

    @Test
    public void eachOfferSendsItsOwnTextTo8785AndOfferThreeNeverOpens() throws Exception {
        Handset h = Handset.start().toMainMenu();
        GameLogic g = h.game;
        String[] texts = {"SMS GAME1", "SMS GAME4", "SMS GAME2", null, "SMS GAME5"};
        Connection.answerPaid(true);
        try {
            for (int n = 0; n < texts.length; n++) {
                // Cleared for each level so that only this offer's line is compared.
                Connection.sent.setLength(0);
                Play.call(g, "startLevel", n);
                h.step(1);
                // Level 3 opens no offer; currentCommand reads 26 instead of scene 34.
                if (texts[n] == null) {
                    assertEquals(26, g.currentCommand);
                    continue;
                }
                assertEquals(34, g.currentScene);
                send(h);
                assertEquals(3, g.purchaseState);
                assertEquals("sms://8785 " + texts[n] + "\n", Connection.sent.toString());
            }
        } finally {
            Connection.answerPaid(false);
        }
    }

    @Test
    public void anOfferNeedingTwoMessagesIsGrantedOnlyAfterTheSecond() throws Exception {
        Handset h = Handset.start().toMainMenu();
        GameLogic g = h.game;
        GameData.maxAttempts[0] = 2;
        Connection.answerPaid(true);
        try {
            Play.call(g, "startLevel", 0);
            h.step(1);
            send(h);
            // After the first message the offer stays open, the state returns to 0 and the count
            // reads 1.
            assertEquals(34, g.currentScene);
            assertEquals(0, g.purchaseState);
            assertEquals(1, g.attemptCounts[0]);
            assertEquals(1, CampPlay.record("glue5_sms")[32]);
            send(h);
            assertEquals(35, g.currentScene);
            assertEquals(3, g.purchaseState);
            assertEquals(0, g.savedValues[0]);
            h.step(10);
            CampPlay.key(h, Handset.SOFT_RIGHT);
        } finally {
            GameData.maxAttempts[0] = 1;
            Connection.answerPaid(false);
        }
        // The grant lands only on leaving: savedValues[0] becomes 1, and the count and byte 32
        // return to 0.
        assertEquals(4, g.currentScene);
        assertEquals(1, g.savedValues[0]);
        assertEquals(0, g.attemptCounts[0]);
        byte[] sms = CampPlay.record("glue5_sms");
        assertEquals(1, sms[3]);
        assertEquals(0, sms[32]);
    }
}

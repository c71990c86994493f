package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoPromptIntroLoadingAndTitleToTheMainMenu() throws Exception {
        Handset h = Handset.start();
        assertEquals(0, h.game.currentScene);
        assertEquals(2, h.stepTo(2, 200));
        h.press(Handset.SOFT_LEFT);
        assert h.game.musicOn;
        h.step(100);
        h.press('0');
        assertEquals(1, h.stepTo(1, 300));
        assertEquals(3, h.stepTo(3, 300));
        h.step(40);
        h.press('5');
        assertEquals(4, h.stepTo(4, 100));
    }
}

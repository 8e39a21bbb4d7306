import java.nio.file.Files;
import org.junit.Test;

public class ProbeTest
{
    static void log(String what) throws Exception {
        Object p = Phone.player();
        System.out.println(what + " state=" + Phone.state() + " x=" + (((Integer)Phone.get(p, "posX")) >> 8) + " y=" + (((Integer)Phone.get(p, "posY")) >> 8)
            + " act=" + Phone.get(p, "action") + " anim=" + Phone.get(p, "animationId") + " hp=" + Phone.get(p, "health") + " flags=" + Integer.toHexString((Integer)Phone.get(p, "flags"))
            + " script=" + Phone.get("PopwwGame", "inScript") + " grounded=" + ((int[])Phone.get(p, "params"))[13]);
    }
    static void hold(int key, int ms, String what) throws Exception {
        Phone.display().keyPressed(key);
        for (int t = 0; t < ms; t += 100) { log(what); Thread.sleep(100); }
        Phone.display().keyReleased(key);
    }
    static void idle(int ms, String what) throws Exception { for (int t = 0; t < ms; t += 100) { log(what); Thread.sleep(100); } }

    @Test
    public void probe() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toMainMenu(false);
        Phone.choose(1);
        Phone.choose(8);
        Phone.waitState(15);
        Thread.sleep(1500);
        Phone.press(Phone.SELECT);
        Phone.waitFor("cut", new Phone.Check() { public boolean ok() throws Exception { return !(Boolean)Phone.get("PopwwGame", "inScript"); } }, 20000);
        Object p = Phone.player();
        Phone.set(p, "posX", 125 << 8);
        idle(500, "wait"); hold(Phone.RIGHT, 300, "right");
        hold(Phone.UP, 100, "jump");
        idle(1000, "air");
        hold(Phone.RIGHT, 300, "right2");
        hold(Phone.UP, 100, "jump2");
        idle(1000, "air2");
        hold(Phone.UP, 100, "climb"); idle(600, "hang"); hold(Phone.UP, 100, "climbup");
        idle(1000, "climb2");
        hold(Phone.RIGHT, 2500, "right3");
        idle(1000, "end");
    }
}

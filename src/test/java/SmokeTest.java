import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import static org.junit.Assert.*;

public class SmokeTest
{
    @Test
    public void startsToMainMenu() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toMainMenu(false);
        assertEquals(1, Phone.selected());
    }
}

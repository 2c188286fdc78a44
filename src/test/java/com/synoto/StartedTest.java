package com.synoto;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts SynoTo with the Discord stand-in's token, in a server folder of its own, and stops it. */
abstract class StartedTest {
    @TempDir
    Path folder;
    Harness synoto;

    @BeforeEach
    void start() throws Exception {
        synoto = new Harness(folder, Harness.TOKEN).start();
    }

    @AfterEach
    void stop() {
        synoto.stop();
    }
}

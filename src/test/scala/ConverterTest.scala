/*
 * Tests Test.main end to end: writePair puts a raw little-endian double file beside its
 * ".metadata" in a temporary directory, and each test checks the resulting ".hrf" text. Cases
 * cover a named directory, the working directory in a child JVM, and skipping of existing output
 * and lone metadata.
 */
import java.io.{ByteArrayOutputStream, File}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import java.util.Locale
import org.junit.Assert._
import org.junit.{Test => JUnitTest}

class ConverterTest {
  /**
   * JUnit makes a new instance per test, so each test gets a fresh directory.
   */
  val dir = Files.createTempDirectory("hrf")

  def writePair(name: String, particles: Int, timesteps: Int, values: Double*): Unit = {
    Files.write(dir.resolve(name + ".metadata"), s"Particles=$particles\nTimesteps=$timesteps\n".getBytes)
    val data = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN)
    values.foreach(data.putDouble)
    Files.write(dir.resolve(name), data.array)
  }

  def hrf(name: String) = new String(Files.readAllBytes(dir.resolve(name + ".hrf")))

  def run(): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(Test.main(Array(dir.toString)))
    out.toString
  }

  @JUnitTest def convertsTheNamedDirectory(): Unit = {
    // Twelve values, 2 particles by 2 timesteps, three per particle: the first timestep holds 1-3
    // and 4-6.
    writePair("a", 2, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
    writePair("b", 1, 1, 1.5, -0.25, 1e-7)
    val locale = Locale.getDefault
    Locale.setDefault(Locale.GERMANY) // the decimal point must stay '.'
    val out = try run() finally Locale.setDefault(locale)
    assertEquals("{{{1.000000,2.000000,3.000000},{4.000000,5.000000,6.000000}}," +
      "{{7.000000,8.000000,9.000000},{10.000000,11.000000,12.000000}}}", hrf("a"))
    // Six fixed decimals turn 1e-7 into 0.000000.
    assertEquals("{{{1.500000,-0.250000,0.000000}}}", hrf("b"))
    val a = dir.resolve("a")
    assertTrue(out, out.contains(s"converting $a\n") && out.contains(s"Finished $a (2 Particles * 2 Timesteps)"))
  }

  @JUnitTest def convertsTheCurrentDirectoryWithoutArgument(): Unit = {
    writePair("c", 1, 1, 1, 2, 3)
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // No argument is passed, so the child JVM is started inside dir to make it the working
    // directory.
    val process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Test")
      .directory(dir.toFile).inheritIO().start()
    assertEquals(0, process.waitFor())
    assertEquals("{{{1.000000,2.000000,3.000000}}}", hrf("c"))
  }

  @JUnitTest def skipsExistingOutputAndLoneMetadata(): Unit = {
    writePair("d", 1, 1, 1, 2, 3)
    Files.write(dir.resolve("d.hrf"), "old".getBytes)
    Files.write(dir.resolve("e.metadata"), "Particles=1\nTimesteps=1\n".getBytes)
    // Here "d" already has output and "e" lacks its data file.
    assertTrue(run().contains("skipping "))
    assertEquals("old", hrf("d"))
    assertFalse(Files.exists(dir.resolve("e.hrf")))
  }
}

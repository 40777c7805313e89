import java.io.{ByteArrayOutputStream, File}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.{Files, Path}
import java.util.Locale
import org.junit.Assert._
import org.junit.{Test => JUnitTest}

class ConverterTest {
  val dir: Path = Files.createTempDirectory("hrf")

  // writes X.metadata and X, little-endian doubles, three to a particle
  def writePair(name: String, particles: Int, timesteps: Int, values: Double*): Unit = {
    Files.write(dir.resolve(name + ".metadata"), s"Particles=$particles\nTimesteps=$timesteps\n".getBytes)
    val data = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN)
    values.foreach(data.putDouble)
    Files.write(dir.resolve(name), data.array)
  }

  def hrf(name: String): String = new String(Files.readAllBytes(dir.resolve(name + ".hrf")))

  def run(args: String*): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(Test.main(args.toArray))
    out.toString
  }

  @JUnitTest def convertsTheNamedDirectory(): Unit = {
    writePair("a", 2, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12)
    writePair("b", 1, 2, 1.5, -0.25, 0, 1e-7, 100, -3)
    val locale = Locale.getDefault
    Locale.setDefault(Locale.GERMANY) // the decimal point must stay '.'
    val out = try run(dir.toString) finally Locale.setDefault(locale)
    assertEquals("{{{1.000000,2.000000,3.000000},{4.000000,5.000000,6.000000}}," +
      "{{7.000000,8.000000,9.000000},{10.000000,11.000000,12.000000}}}", hrf("a"))
    assertEquals("{{{1.500000,-0.250000,0.000000}},{{0.000000,100.000000,-3.000000}}}", hrf("b"))
    val a = dir.toRealPath().resolve("a").toFile.getAbsolutePath
    assertTrue(out, out.contains("converting " + a))
    assertTrue(out, out.contains("Finished " + a + " (2 Particles * 2 Timesteps)"))
  }

  @JUnitTest def convertsTheCurrentDirectoryWithoutArgument(): Unit = {
    writePair("c", 1, 1, 1, 2, 3)
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Test")
      .directory(dir.toFile).redirectErrorStream(true).start()
    val out = new String(process.getInputStream.readAllBytes)
    assertEquals(out, 0, process.waitFor())
    assertEquals("{{{1.000000,2.000000,3.000000}}}", hrf("c"))
  }

  @JUnitTest def skipsExistingOutputAndLoneMetadata(): Unit = {
    writePair("d", 1, 1, 1, 2, 3)
    Files.write(dir.resolve("d.hrf"), "old".getBytes)
    Files.write(dir.resolve("e.metadata"), "Particles=1\nTimesteps=1\n".getBytes)
    val out = run(dir.toString)
    assertEquals("old", hrf("d"))
    assertTrue(out, out.contains("skipping "))
    assertFalse(Files.exists(dir.resolve("e.hrf")))
  }
}

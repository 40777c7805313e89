/*
 * Converts binary data files in a directory (the first argument, else the current one) into
 * brace-nested text files ending in ".hrf". main pairs each data file with its ".metadata"
 * companion, parses that companion into a map and passes both to readBinFile. readBinFile reads
 * little-endian doubles through the ReversedDIS implicit, groups them in threes and collects the
 * triples into frames of "Particles" entries.
 */
import java.io.DataInputStream
import java.io.File
import scala.io.Source
import java.io.FileInputStream
import java.io.PrintStream
import java.io.FileOutputStream
import java.util.Locale
import scala.util.Using

object Test {
  /**
   * Only metadata lines containing "=" are parsed as key=value doubles, and a later duplicate key
   * replaces an earlier one.
   */
  def main(args: Array[String]) = {
    val path = new File(
      if (args.length == 0)
        "."
      else args(0)
    )
    // listFiles returns null when the path is not a readable directory, and Option turns that into
    // an error exit with status 1.
    val files = Option(path.listFiles(new java.io.FilenameFilter {
      def accept(d: File, n: String) = n.endsWith(".metadata")
    })).getOrElse { System.err.println("not a directory: " + path); sys.exit(1) }.toList
    // the data file has the metadata file's name without the ".metadata" suffix (9 chars)
    files
    .map(f => f.getAbsoluteFile())
    .filter(f =>
      new File(
        path,
        f.getName().substring(0, f.getName().length() - 9)
      ).exists()
    )
    .map { f => 
      println("converting " + f.getPath().substring(0, f.getPath().length() - 9))
      f
    }.map { f =>
      (
        f,
        Using.resource(Source.fromFile(f))(_.getLines()
        .filter(_.contains('='))
        .map(_.split("="))
        .foldLeft(Map[String, Double]())((m, a) => 
          m + (a(0) -> a(1).toDouble)
        ))
      )
    }.foreach(t => 
      readBinFile(
        new File(
          path,
          t._1.getName().substring(0, t._1.getName().length() - 9)
        ).getAbsoluteFile(),
        t._2
      )
    )
  }
  
  def readBinFile(file: File, meta: Map[String, Double]): Unit = {
    val dis = new DataInputStream(new FileInputStream(file))
    var out: PrintStream = null
    var i = 0;
    val frameSize = meta("Particles").toInt
    val outFile = new File(file.getAbsolutePath()+".hrf")
    // An existing output file is left untouched, so reruns only convert data that has no output
    // yet.
    if(outFile.exists()) {
      println("skipping " + file)
      dis.close()
      return;
    }
    out = new PrintStream(new FileOutputStream(outFile))
    out.print("{")
    // each particle is three doubles (24 bytes); particles are grouped into frames of frameSize
    while(dis.available >= 24) {
      // With frameSize 2 and four triples the loop writes {{{a},{b}},{{c},{d}}}: a frame opens at
      // each multiple of frameSize and closes when i reaches the next one.
      if(i % frameSize == 0 && i != 0)
        out.print(",")
      if(i % frameSize == 0)
        out.print("{")
      out.print("{" + dis.niceDString + "," + dis.niceDString + "," + dis.niceDString + "}")
      i = i + 1;
      if(i % frameSize != 0)
        out.print(",")
      else
        out.print("}")
    }
    out.print("}")
    out.close()
    dis.close()
    println("Finished " + file + " (" + meta("Particles").toInt + " Particles * " + meta("Timesteps").toInt + " Timesteps)")
  }
  
  implicit class ReversedDIS(val dis: DataInputStream) {
    // reads a little-endian double
    def readRevDouble : Double = java.lang.Double.longBitsToDouble(java.lang.Long.reverseBytes(dis.readLong))
    /**
     * The English locale keeps the decimal separator a dot, so commas in the output only separate
     * values.
     */
    def niceDString = "%.6f".formatLocal(Locale.ENGLISH, readRevDouble)
  }
}

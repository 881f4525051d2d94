/*
 * Small standalone methods, most of them one statement long, none calling another; the only state
 * is a static counter and an instance string field. Each wraps one standard-library call or
 * expression and hands back its result.
 */
package sample;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Random;
import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

public class Faults {

  /**
   * Static, so one count is shared by every Faults instance and never reset.
   */
  private static int counter;
  private String ip = "192.168.12.42";

  public void increment() {
    counter++;
  }

  /**
   * Returns only the first byte of the file, 0 to 255, or -1 for an empty file.
   */
  public int read(String path) throws IOException {
    FileInputStream in = new FileInputStream(path);
    return in.read();
  }

  public boolean same(int a) {
    return a == a;
  }

  public BigDecimal money(double d) {
    return new BigDecimal(d);
  }

  public boolean nonEmpty(List<String> list) {
    return list.size() >= 0;
  }

  public void empty() {
  }

  public Cipher cipher() throws Exception {
    return Cipher.getInstance("DES");
  }

  public Connection connect() throws SQLException {
    return DriverManager.getConnection("jdbc:mysql://localhost/db", "root", "");
  }

  public DocumentBuilderFactory parser() {
    return DocumentBuilderFactory.newInstance();
  }

  public int random() {
    // A fresh Random on each call; the result spans the whole int range, negatives included.
    return new Random().nextInt();
  }

  public byte[] hash(byte[] data) throws Exception {
    return MessageDigest.getInstance("MD5").digest(data);
  }

  public void query(Connection c, String name) throws SQLException {
    Statement s = c.createStatement();
    s.execute("SELECT * FROM users WHERE name = '" + name + "'");
  }

  public String address() {
    return ip;
  }

  public void work() throws Exception {
    int unused = 3;
    // TODO finish this
    throw new Exception("generic");
  }
}

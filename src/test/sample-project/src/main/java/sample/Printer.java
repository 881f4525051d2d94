/*
 * Twenty methods, print0 through print19, each writing one line to standard output: "value N: "
 * followed by the argument, where N is the method's own number. They share no state and none calls
 * another, so each can be called alone and in any order.
 */
package sample;

public class Printer {

  /**
   * A null argument prints as "value 0: null", since string concatenation renders null that way;
   * the same holds for every method here.
   */
  public void print0(String value) {
    System.out.println("value 0: " + value);
  }

  public void print1(String value) {
    System.out.println("value 1: " + value);
  }

  public void print2(String value) {
    System.out.println("value 2: " + value);
  }

  public void print3(String value) {
    System.out.println("value 3: " + value);
  }

  public void print4(String value) {
    System.out.println("value 4: " + value);
  }

  public void print5(String value) {
    System.out.println("value 5: " + value);
  }

  public void print6(String value) {
    System.out.println("value 6: " + value);
  }

  public void print7(String value) {
    System.out.println("value 7: " + value);
  }

  public void print8(String value) {
    System.out.println("value 8: " + value);
  }

  public void print9(String value) {
    System.out.println("value 9: " + value);
  }

  /**
   * From here the number in the text has two digits, still equal to the suffix of the method's
   * name.
   */
  public void print10(String value) {
    System.out.println("value 10: " + value);
  }

  public void print11(String value) {
    System.out.println("value 11: " + value);
  }

  public void print12(String value) {
    System.out.println("value 12: " + value);
  }

  public void print13(String value) {
    System.out.println("value 13: " + value);
  }

  public void print14(String value) {
    System.out.println("value 14: " + value);
  }

  public void print15(String value) {
    System.out.println("value 15: " + value);
  }

  public void print16(String value) {
    System.out.println("value 16: " + value);
  }

  public void print17(String value) {
    System.out.println("value 17: " + value);
  }

  public void print18(String value) {
    System.out.println("value 18: " + value);
  }

  public void print19(String value) {
    System.out.println("value 19: " + value);
  }

}

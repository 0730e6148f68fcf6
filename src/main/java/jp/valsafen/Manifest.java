/*
 * Builds the C2D_MESSAGE permission string by appending a fixed suffix to a package constant.
 */
package jp.valsafen;

public final class Manifest {
  public static final class permission {
	  
	private static final String PACKAGE_NAME = "jp.hqcomic.en.qyoon.shop";
	
	public static final String C2D_MESSAGE = PACKAGE_NAME + ".permission.C2D_MESSAGE";
  }
}

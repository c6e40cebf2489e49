/*
 * Yes-or-no query about one noise cell and its vertical range.
 */
package dev.milemex.generatoraccelerator2.dfc.runtime;

public interface CellSkipper {
    boolean cellAir(int cellX, int cellY, int cellZ, int cellNoiseMinY, int cellCountY);
}

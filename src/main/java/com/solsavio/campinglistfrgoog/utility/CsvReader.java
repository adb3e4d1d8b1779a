/*
 * Passes the Reader straight to opencsv's CSVReader and keeps its default comma separator and
 * double-quote quoting.
 */
package com.solsavio.campinglistfrgoog.utility;

import com.opencsv.CSVReader;
import java.io.Reader;

// readNext() and close() are opencsv's: a row's cells, null at the end; a blank line is one empty cell.
public class CsvReader extends CSVReader {

    public CsvReader(Reader reader) {
        super(reader);
    }
}

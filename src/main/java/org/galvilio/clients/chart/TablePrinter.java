/*
 * Prints a JTable with a heading drawn at the top of each page and a footer carrying the print
 * date and page number. The static print method shows the printer dialog, runs the job on a worker
 * thread while a modal status dialog blocks the caller, then logs any failure other than a user
 * abort. For each page the instance print method draws a logo image and a message in scaled
 * coordinates, restores the graphics state, then hands the page to the table's own FIT_WIDTH
 * printable.
 */
package org.galvilio.clients.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JTable;

import org.apache.log4j.Logger;

import sun.swing.PrintingStatus;

public class TablePrinter implements Printable {

	private JTable table;
	/**
	 * Shared by all calls to print; the worker thread writes a failure here and the calling thread
	 * reads and clears it after the modal dialog closes.
	 */
	private static Throwable printError = null;
	private static final Logger logger = Logger.getLogger(TablePrinter.class);
	private static final String BUNDLE = "org.galvilio.clients.chart.resources.ChartPrintResources";
	
	public TablePrinter(JTable table) {
		this.table = table;
	}

	/**
	 * Loaded once at class initialisation, so a missing bundle fails when the class loads, not
	 * when a page prints.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle(BUNDLE);
	
	/**
     * Sets up a printer job to print the table.
     * 
     * @param table
     *            JTable to be printed.
     */
    public static void print(JTable table) {
        PrinterJob pJob = PrinterJob.getPrinterJob();
        PageFormat format = pJob.defaultPage();
        TablePrinter printer = new TablePrinter(table);
        // Wrapping the printer in the status notification printable lets the status dialog follow
        // the pages and close when the job ends.
        PrintingStatus printingStatus = PrintingStatus.createPrintingStatus(table, pJob);
        pJob.setPrintable(printingStatus.createNotificationPrintable(printer), format);
        // A cancelled dialog returns before any thread or status dialog is created.
        if (!pJob.printDialog()) {
            return;
        }
        printError = null;
        final Object lock = new Object();
        Runnable printTask = new Runnable() {
			@Override
			public void run() {
				try {
					pJob.print();
				} catch (Throwable ex) {
					synchronized (lock) {
						printError = ex;
					}
				} finally {
					// Disposing the status in finally releases the modal wait below whether the
					// job succeeded or threw.
					printingStatus.dispose();
				}
			}
        };
        new Thread(printTask).start();
        // Blocks until the worker thread disposes the status, so printError is read only after the
        // job has finished.
        printingStatus.showModal(true);
        Throwable thr;
        synchronized (lock) {
            thr = printError;
            printError = null;
        }
        if (thr != null) {
        	// An aborted job counts as a user cancel and is not logged.
        	if(thr instanceof PrinterAbortException) {
        		return;
        	}
            logger.error("Printing failed: " + thr.toString());
        }
    }
    
    
    
	@Override
	public int print(Graphics _g, PageFormat pf, int pageIndex)
			throws PrinterException {

        Graphics2D g2 = (Graphics2D)_g;

        AffineTransform t = g2.getTransform();
        // Moves the origin to the printable area so the logo coordinates start at the page
        // margins.
        g2.translate(pf.getImageableX(),pf.getImageableY());

        Image image = new ImageIcon("images/axon-connecting-with-care-logo.jpg").getImage();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setFont(new Font("Arial", Font.ITALIC, 24));
        g2.setColor(Color.GRAY);
        
        //we scale all drawings to be 235 dots wide
        double factorX = 235/pf.getImageableWidth();
        // Example: an imageable width of 470 points gives factorX 0.5, so a logo 200 pixels wide
        // prints 100 points wide.
        g2.scale(factorX, factorX);
        Shape clip = g2.getClip();
        
        //set the clip rectangle manually, in scaled coordinates, large enough
        //to also take the text to the right of the logo
        g2.setClip(-200, -200, image.getWidth(null)+1000, image.getHeight(null)+1000);
        
        //draw the image at x=0, y=-70 (we need a smaller offset than 0 because otherwise 
        //the text is lower)
		g2.drawImage(image, 0, -70,image.getWidth(null), image.getHeight(null), null);
        // The text starts 25 scaled units right of the logo, and its baseline sits 20 units above
        // the logo's bottom edge because the image is drawn from y=-70.
        g2.drawString(resources.getString("careMessage"), image.getWidth(null) + 25, -90 + image.getHeight(null));
        
        //drawing done - set changed scale and clip back to their origins
        g2.setClip(clip);
        g2.scale(1/factorX, 1/factorX);
        
        //this is the top and bottom message
        MessageFormat header = new MessageFormat(" ");
                
        // The {0} placeholder is filled with the page number by the table printable.
        MessageFormat footer = new MessageFormat(
        	    resources.getString("printedOn") + " " + ChartPrinter.now() +
        	    "          " + resources.getString("page") + " {0}" +
        	    "                          www.medchart.example");
        
        //set the transform back
        g2.setTransform(t);
        // With the original transform restored, the table is laid out in page coordinates, not in
        // the logo's scaled ones.
        return table.getPrintable(JTable.PrintMode.FIT_WIDTH, header, footer).print(_g, pf, pageIndex);
	}

}

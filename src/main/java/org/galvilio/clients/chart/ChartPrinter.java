package org.galvilio.clients.chart;

import ChartDirector.LegendBox;
import ChartDirector.XYChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.galvilio.shared.Utils;

import sun.swing.PrintingStatus;

/**
 * Prints a MedicalChart on one landscape page with a logo, a caption, a web address and the print
 * time.
 */
public class ChartPrinter implements Printable {
	
	private static final double scalingFactor = 1.4;  // scalingFactor < 1 will reduce the size of the chart/page.
	
	private MedicalChart medicalChart;
	
	private static final Logger logger = Logger.getLogger(ChartPrinter.class);
	private static final String BUNDLE = "org.galvilio.clients.chart.resources.ChartPrintResources";
	private static final ResourceBundle resources = ResourceBundle.getBundle(BUNDLE);

	public ChartPrinter(MedicalChart medicalChart) {
		super();
		this.medicalChart = medicalChart;
	}

	/**
	 * Shows the print dialog and prints the chart in a background thread
	 * while a cancellable printing status dialog is displayed.
	 */
	public static void print(MedicalChart medicalChart) {
		
		// Create a new PrinterJob (pJob)
        final PrinterJob pJob = PrinterJob.getPrinterJob();
        
        // Default the page so that it is in landscape mode so the chart is drawn correctly.
        PageFormat pf = pJob.defaultPage();
        pf.setOrientation(PageFormat.LANDSCAPE);
        
        // Associate our paint method with the PrinterJob using the
        // default page format.
        final ChartPrinter chartPrinter = new ChartPrinter(medicalChart);
        
        // The wrapped printable lets the status dialog follow progress and cancel the job.
        PrintingStatus printingStatus = PrintingStatus.createPrintingStatus(medicalChart, pJob);
        pJob.setPrintable(printingStatus.createNotificationPrintable(chartPrinter), pf);
        
        /* If the printer dialog is cancelled by the user, stop printing
         * silently by returning - without printing or throwing an
         * exception.
         */
        if (!pJob.printDialog()){
            return;
        }
        
		/* Print the Job.
		* Any exception thrown while printing is stored and logged afterwards.
		* A print job is only started after the call to pJob.print() is made.
		*/
		final Object lock = new Object();
		// Cleared so that an error from an earlier job is not reported again.
		printError = null;
		// Printing runs off this thread so the modal status dialog stays responsive. dispose in
		// finally closes the dialog even on failure, which releases showModal.
		Runnable printTask = new Runnable() {
			public void run() {
				try {
					pJob.print();
				} catch (Throwable e) {
					synchronized(lock) {
						printError = e;
					}
				} finally {
					printingStatus.dispose();
				}
			}
		};
		(new Thread(printTask)).start();
		// Blocks until the print thread disposes the dialog.
		printingStatus.showModal(true);
		
		Throwable currentError;
		// The print thread writes printError, so it is read and cleared under the same lock.
		synchronized (lock) {
			currentError = printError;
			printError = null;
		}
		if (currentError == null) {
			return;
		}

		// An aborted job was cancelled by the user; nothing to report.
		if (currentError instanceof PrinterAbortException) {
			return;
		}

		logger.error("Printing failed: " + currentError.toString());		
	}
		
    private static Throwable printError;
   	
	/* Prints the chart on a single page. */
	public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {

		/* We have only one page, and 'page' is zero-based */
		if (pageIndex > 0) {
			return NO_SUCH_PAGE;
		}

        /* Set the rendering hints used for the chart image and text. */
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


		/* user (0,0) is typically outside the imageable area, so we must translate by the X and Y values in the PageFormat to avoid clipping */
		g.translate(pf.getImageableX(), pf.getImageableY());

        /* Create chart and print */
        int chartWidth = (int)(pf.getImageableWidth() * scalingFactor);
        // The chart is built at 1.4 times the imageable size and scaled down when painted, so it
        // fills the page at finer detail. For example, a 700x500 area gives 980x700, and the chart
        // gets 980x680 after the 20 taken below.
        int chartHeight = (int)(pf.getImageableHeight() * scalingFactor);
        Dimension chartDimension = new Dimension(chartWidth,chartHeight-20);
        XYChart c = medicalChart.makeChart(chartDimension);
        
        // The legend must be placed before the image is taken, or it will not appear in the
        // printout.
        prepChart(c, chartDimension.getWidth());

        Image image = c.makeImage();
 
		g.setClip(0, -70, image.getWidth(null)+500,
				image.getWidth(null)+500);
        
		/* The chart was made larger by scalingFactor; scale the painting back down to fit the page. */
        g.scale(1/1.4, 1/1.4);

		Image logo = (new ImageIcon("images/axon-connecting-with-care-logo.jpg")).getImage();
        // The chart sits 36 below the origin and the logo 70 above it, in scaled units. The
        // earlier translate keeps these negative offsets on the page.
        g.drawImage(image, 0, 36, image.getWidth(null), image.getHeight(null), null);
        g.drawImage(logo, 0, -70, logo.getWidth(null), logo.getHeight(null), null);

        g.setFont(new Font("Arial", Font.ITALIC, 24));
		g.setColor(Color.GRAY);

		g.drawString(resources.getString("careMessage"), logo.getWidth(null)+40, -110+logo.getHeight(null));
		g.setFont(new Font("Arial", Font.BOLD, 15));
		g.setColor(Color.BLACK);
		// Footer text sits 50 below the chart's bottom edge. The address starts 160 in from the
		// chart's right edge.
		g.drawString("www.galvilio.org", image.getWidth(null)-160, image.getHeight(null)+50);
		g.drawString(resources.getString("printedOn")+" "+now(), 0, image.getHeight(null)+50);
		
        return PAGE_EXISTS;
	}

    public void prepChart(XYChart c, double chartDimensionX) {
    	c.setAntiAlias(true);
        
        //Add a legend box with horizontal layout and transparent background and border.
    	c.addLegend2(300, 0, -2);
        
        //set Legend Box on right-hand side, leaves a small gap.
    	c.layoutLegend();
    	LegendBox legend = c.getLegend();
        // Keeps the legend's right edge 85 from the chart's right. For example, a width of 980 and
        // a legend 200 wide give x = 695.
        legend.setPos((int)(chartDimensionX - legend.getWidth() - 85), 0);
    	
        MedicalChartViewer chartViewer = new MedicalChartViewer(false);
        chartViewer.setChart(c);
        
        JFrame jFrame = new JFrame();
        jFrame.add(chartViewer);
        jFrame.pack();
        jFrame.setVisible(false);

    }
    
    /**
     * Formatted by Utils.formatDateTime for the footer.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        return Utils.formatDateTime(cal.getTime());
    }

}

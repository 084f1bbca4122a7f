/*
 * Shows the results of a health check in a modal dialog as an HTML report, which the user can
 * print or export to HTML or CSV. The constructor loads the message bundle, builds the layout in
 * initDialog, then calls renderResults. renderResults turns the results table of strings into a
 * map of display strings and merges it into a template file. Each section is gated by a flag
 * (MEMORY, DATA, DISK, SPEED, RIGHTS); a section that is off shows n/a in every slot. The HTML
 * export saves the rendered markup, while the CSV export writes the raw result pairs.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.SwingPrinter;
import com.jalvelio.util.IoUtils;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;

/**
 * The Health Check Report dialog box
 */
public class HealthCheckReport extends JDialog
        implements HyperlinkListener {

    /**
     * Flat string-to-string table holding the section flags, the timestamps and the raw numbers;
     * it is read by rendering and by the CSV export and is never modified here.
     */
    private Hashtable results; // the results of the health check
    private JEditorPane reportPane;
    /**
     * Display text put into every template slot whose section is off or whose value cannot be
     * computed.
     */
    private final static String NA = "n/a";

    private ResourceBundle messages;

    /**
     * Constructs the <b><code>HealthCheckReport</code></b>
     *
     * @param d
     * @param results
     */
    public HealthCheckReport(JDialog d, Hashtable results) {
        // Modal and owned by d. messages must be loaded before initDialog and renderResults, which
        // both read labels, and renderResults needs the reportPane that initDialog creates.
        super(d, true);
        this.results = results;
        messages = BackupUtils.getLbMessages();
        this.setTitle(messages.getString("H_C_R_Title"));
        initDialog();
        renderResults();
        this.pack();
        // setSize after pack replaces the packed size with a fixed 600 by 600.
        this.setSize(600, 600);
        this.setLocationRelativeTo(d);
    }

    /**
     * Implements the <code>HyperlinkListener</code> interface
     *
     * @param event
     */
    public void hyperlinkUpdate(HyperlinkEvent event) {
        // hyperlinks are not handled
    }

    /**
     * Initialize the dialog box
     */
    private void initDialog() {
        this.getContentPane().setLayout(new BorderLayout(10, 10));

        // top
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        top.add(new JLabel(messages.getString("H_C_R_Header")));
        this.getContentPane().add(top, BorderLayout.NORTH);

        // center
        JPanel center = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // The weights of 1 and fill BOTH let the scrolling report take the whole center region as
        // the dialog is resized.
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(6, 10, 6, 10);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // The pane is HTML-typed so the merged template renders as markup; getText later returns
        // that markup for the HTML export.
        reportPane = new JEditorPane("text/html", "");
        reportPane.setEditable(false);
        // Link events reach hyperlinkUpdate, which does nothing, so clicking links in the report
        // has no effect.
        reportPane.addHyperlinkListener(this);
        JScrollPane sPane = new JScrollPane(reportPane);
        sPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        center.add(sPane, gbc);
        this.getContentPane().add(center, BorderLayout.CENTER);

        // bottom
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

        // print
        JButton printBtn = new JButton(messages.getString("H_C_R_Print_btn"));
        printBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                printReport();
            }
        });
        bottom.add(printBtn);

        // export to HTML
        JButton exportHtmlBtn = new JButton(messages.getString("H_C_R_Export_HTML_btn"));
        exportHtmlBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportToFile();
            }
        });
        bottom.add(exportHtmlBtn);

        // export to CSV
        JButton exportCsvBtn = new JButton(messages.getString("H_C_R_Export_CVS_btn"));
        exportCsvBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportToCsv();
            }
        });
        bottom.add(exportCsvBtn);

        // close
        JButton closeBtn = new JButton(messages.getString("H_C_R_Close_btn"));
        closeBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        bottom.add(closeBtn);
        this.getContentPane().add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Print the report to a printer
     */
    private void printReport() {
        SwingPrinter printer = new SwingPrinter();
        printer.print(reportPane);
    }

    /**
     * Export the report to an HTML file
     */
    private void exportToFile() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileFilter() {
            // Directories are accepted so the user can browse into them; files match only on a
            // case-sensitive .html ending.
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                if (f.getAbsolutePath().endsWith(".html")) {
                    return true;
                }
                return false;
            }

            public String getDescription() {
                return messages.getString("H_C_R_HTML_files_desc");
            }
        });
        // Nothing is written if the user cancels or closes the chooser.
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            // The extension is added only when the file name has no dot. Dots in parent folder
            // names are ignored.
            if (f.getName().indexOf(".") < 0) {
                f = new File(f.getAbsolutePath() + ".html");
            }
            try {
                // Saves the pane's current markup, that is, the merged report rather than the raw
                // results.
                IoUtils.writeTextFile(f, reportPane.getText());
            } catch (RuntimeException re) {
                // Write errors that surface as a RuntimeException are shown with their message,
                // and the dialog stays open.
                JOptionPane.showMessageDialog(this, re.getMessage(),
                        messages.getString("H_C_R_Error_exporting"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Export the report to a CSV file
     */
    private void exportToCsv() {
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileFilter() {
            public boolean accept(File f) {
                if (f.isDirectory()) {
                    return true;
                }
                // Same filter as the HTML export, but for a case-sensitive .csv ending.
                if (f.getAbsolutePath().endsWith(".csv")) {
                    return true;
                }
                return false;
            }

            public String getDescription() {
                return messages.getString("H_C_R_CSV_files_desc");
            }
        });
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            // The same rule as the HTML export applies: ".csv" is added only when the file
            // name has no dot.
            if (f.getName().indexOf(".") < 0) {
                f = new File(f.getAbsolutePath() + ".csv");
            }
            PrintWriter pw = null;
            try {
                // FileWriter creates or overwrites the file; an IOException from opening or
                // writing goes to the error dialog below.
                pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
                // Writes the raw results as one key,value line per entry, for example MEMORY,true.
                // Order follows the Hashtable enumeration, which is unsorted, and values are not
                // the formatted report text.
                Enumeration enume = results.keys();
                while (enume.hasMoreElements()) {
                    String key = (String) enume.nextElement();
                    String value = (String) results.get(key);
                    pw.println(key + "," + value);
                }
                pw.flush();
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(this, ioe.getMessage(),
                        messages.getString("H_C_R_Error_exporting"),
                        JOptionPane.ERROR_MESSAGE);
            } finally {
                // Closing in finally releases the file even when writing failed part way.
                if (pw != null) {
                    pw.close();
                }
            }
        }
    }

    /**
     * Render the result data to the editor pane
     */
    private void renderResults() {
        // report template
        StringBuffer template = IoUtils.readTextFile(Files.getFile(Files.HEALTH_REPORT_TEMPLATE));
        // row collects display strings for the template. Each section below fills all of its keys
        // in both branches, except the start and end timestamps, which are put only when they
        // parse.
        Map row = new HashMap();

        // start / end time
        String mask = (String) results.get("health.check.timestamp.mask");
        String ts1 = (String) results.get("health.check.start.timestamp");
        String ts2 = (String) results.get("health.check.end.timestamp");
        // The mask comes from the results themselves, so the parser matches whatever format the
        // check wrote.
        SimpleDateFormat sdf = new SimpleDateFormat(mask);
        Date d1 = null;
        Date d2 = null;
        // Set if either timestamp fails to parse; the duration then shows n/a.
        boolean dateRenderError = false;
        try {
            d1 = sdf.parse(ts1);
            // Shown via Date.toString, in the JVM default time zone, not in the mask's format.
            row.put("health.check.start.timestamp", d1.toString());
        } catch (ParseException pe) {
            dateRenderError = true;
        }
        try {
            d2 = sdf.parse(ts2);
            row.put("health.check.end.timestamp", d2.toString());
        } catch (ParseException pe) {
            dateRenderError = true;
        }

        // duration
        if (!dateRenderError) {
            // Worked example: a start of 10:00:00 and an end of 10:01:30 differ by 90000 ms,
            // giving 90, which dispTimeExact then formats.
            int duration = (int) (d2.getTime() - d1.getTime()) / 1000;
            row.put("health.check.duration", BackupUtils.dispTimeExact(duration));
        } else {
            row.put("health.check.duration", NA);
        }

        // memory
        String b = (String) results.get("MEMORY");
        // Each section runs only when its flag equals true, ignoring case; a missing flag counts
        // as off.
        if (b != null && b.equalsIgnoreCase("true")) {
            // In this branch all six memory keys must hold whole numbers, since Long.parseLong
            // throws otherwise and the exception leaves the constructor.
            long end_free = Long.parseLong((String) results.get("memory.last.free"));
            long end_total = Long.parseLong((String) results.get("memory.last.total"));
            long end_max = Long.parseLong((String) results.get("memory.last.max"));
            long start_free = Long.parseLong((String) results.get("memory.min.free"));
            long start_total = Long.parseLong((String) results.get("memory.max.total"));
            long start_max = Long.parseLong((String) results.get("memory.max.max"));
            row.put("memory.last.free", BackupUtils.dispKb(end_free));
            row.put("memory.last.total", BackupUtils.dispKb(end_total));
            row.put("memory.last.max", BackupUtils.dispKb(end_max));
            row.put("memory.min.free", BackupUtils.dispKb(start_free));
            row.put("memory.max.total", BackupUtils.dispKb(start_total));
            row.put("memory.max.max", BackupUtils.dispKb(start_max));
        } else {
            row.put("memory.last.free", NA);
            row.put("memory.last.total", NA);
            row.put("memory.last.max", NA);
            row.put("memory.min.free", NA);
            row.put("memory.max.total", NA);
            row.put("memory.max.max", NA);
        }

        // data
        b = (String) results.get("DATA");
        if (b != null && b.equalsIgnoreCase("true")) {
            // The size keys are optional: an absent key leaves 0, and an unparseable one gives -1.
            long mandatory_size = 0;
            if (results.get("data.mandatory.files.size") != null) {
                try {
                    mandatory_size = Long.parseLong((String) results.get("data.mandatory.files.size"));
                } catch (NumberFormatException nfe) {
                    mandatory_size = -1;
                }
            }
            long total_size = 0;
            if (results.get("data.total.size") != null) {
                try {
                    total_size = Long.parseLong((String) results.get("data.total.size"));
                } catch (NumberFormatException nfe) {
                    total_size = -1;
                }
            }
            String mandatory_count = (String) results.get("data.mandatory.files.count");
            if (mandatory_count == null) {
                mandatory_count = NA;
            }
            b = null;
            String mandatory_size_str = null;
            // Both 0 and -1 display n/a, so a reported size of 0 reads n/a rather than a formatted
            // zero.
            if (mandatory_size == -1 || mandatory_size == 0) {
                mandatory_size_str = NA;
            } else {
                mandatory_size_str = BackupUtils.dispKb(mandatory_size);
            }
            row.put("data.mandatory.files.count", mandatory_count);
            row.put("data.mandatory.files.size", mandatory_size_str);
            // Counts are copied as given, so a missing key puts null into row.
            row.put("data.num.files", results.get("data.num.files"));
            row.put("data.num.dirs", results.get("data.num.dirs"));
            row.put("data.num.files.and.dirs", results.get("data.num.files.and.dirs"));
            // Unlike the mandatory size, a total_size of 0 or -1 still goes through dispKb instead
            // of becoming n/a.
            row.put("data.total.size", BackupUtils.dispKb(total_size));
        } else {
            row.put("data.mandatory.files.count", NA);
            row.put("data.mandatory.files.size", NA);
            row.put("data.num.files", NA);
            row.put("data.num.dirs", NA);
            row.put("data.num.files.and.dirs", NA);
            row.put("data.total.size", NA);
        }

        // disk
        b = (String) results.get("DISK");
        if (b != null && b.equalsIgnoreCase("true")) {
            // current disk data
            StringBuffer disk_table_html = new StringBuffer();
            disk_table_html.append("<table cellspacing='3' cellpadding='3'>");

            // headers
            disk_table_html.append("<tr>");
            disk_table_html.append("<th>").append(messages.getString("H_C_R_Disk_table_Drive")).append("</th>");
            disk_table_html.append("<th>").append(messages.getString("H_C_R_Disk_table_Free_space")).append("</th>");
            disk_table_html.append("<th>").append(messages.getString("H_C_R_Disk_table_Total_space")).append("</th>");
            disk_table_html.append("</tr>");

            // cycle through the disks
            int i = 0;
            String drive = null;
            String free_str = null;
            String total_str = null;
            long free = 0;
            long total = 0;
            // Disks are numbered from 0 and read until the first missing index. For example,
            // disk.usage.0 and disk.usage.1 without disk.usage.2 give two rows, and a gap hides
            // all later disks.
            while (results.get("disk.usage." + i) != null) {
                drive = (String) results.get("disk.usage." + i);
                free_str = (String) results.get("disk.usage." + i + ".free.space");
                total_str = (String) results.get("disk.usage." + i + ".total.space");
                // Free and total space must parse as longs for every listed disk.
                free = Long.parseLong(free_str);
                total = Long.parseLong(total_str);
                disk_table_html.append("<tr>");
                disk_table_html.append("<td>").append(drive).append("</td>");
                disk_table_html.append("<td>").append(BackupUtils.dispKb(free)).append("</td>");
                disk_table_html.append("<td>").append(BackupUtils.dispKb(total)).append("</td>");
                disk_table_html.append("</tr>");

                i++;
            }

            disk_table_html.append("</table>");

            // The whole table is one HTML fragment placed into a single template slot.
            row.put("disk.usage.table", disk_table_html.toString());
        } else {
            row.put("disk.usage.table", NA);
        }

        // speed
        b = (String) results.get("SPEED");
        // The section is also skipped when speed.error is present, whatever the flag says.
        if (b != null && b.equalsIgnoreCase("true") && results.get("speed.error") == null) {
            int total_time = Integer.parseInt((String) results.get("speed.total.time"));
            long bytes_sent = Long.parseLong((String) results.get("speed.bytes.sent"));
            long bytes_per_sec = Long.parseLong((String) results.get("speed.estimate.per.sec"));
            row.put("speed.block.size", results.get("speed.block.size") + " bytes");
            // total_time is divided by 1000 with integer division before formatting, so 2500
            // becomes 2. The block size is shown raw with a bytes suffix.
            row.put("speed.total.time", BackupUtils.dispTimeExact(total_time / 1000));
            row.put("speed.bytes.sent", BackupUtils.dispKb(bytes_sent));
            row.put("speed.estimate.per.sec", BackupUtils.dispKb(bytes_per_sec) + "/s");
        } else {
            row.put("speed.block.size", NA);
            row.put("speed.total.time", NA);
            row.put("speed.bytes.sent", NA);
            row.put("speed.estimate.per.sec", NA);
        }

        // rights
        b = (String) results.get("RIGHTS");
        if (b != null && b.equalsIgnoreCase("true")) {
            // Service names and path are copied as given; a missing key puts null into row.
            row.put("service.display.name", results.get("service.display.name"));
            row.put("service.short.name", results.get("service.short.name"));
            row.put("service.account.name", results.get("service.account.name"));
            row.put("service.install.path", results.get("service.install.path"));

            String success = messages.getString("H_C_R_Accessible_str");
            String failed = messages.getString("H_C_R_Inaccessible_str");

            String cache = (String) results.get("service.cache.access");
            String db = (String) results.get("service.db.access");
            String logs = (String) results.get("service.logs.access");
            String temp = (String) results.get("service.temp.access");

            // The four access keys must be present here and are compared case-sensitively to true,
            // so any other value, such as TRUE, shows the inaccessible text.
            row.put("service.cache.access", ((cache.equals("true")) ? success : failed));
            row.put("service.db.access", ((db.equals("true")) ? success : failed));
            row.put("service.logs.access", ((logs.equals("true")) ? success : failed));
            row.put("service.temp.access", ((temp.equals("true")) ? success : failed));
        } else {
            row.put("service.display.name", NA);
            row.put("service.short.name", NA);
            row.put("service.account.name", NA);
            row.put("service.install.path", NA);
            row.put("service.cache.access", NA);
            row.put("service.db.access", NA);
            row.put("service.logs.access", NA);
            row.put("service.temp.access", NA);
        }

        // merge and display
        String html = StringUtils.merge(template, row);
        // StringUtils.merge fills the template read at the start of this method with the row
        // values.
        reportPane.setText(html);
        // Moving the caret to the start makes the view open at the top of the report.
        reportPane.setCaretPosition(0);
    }

    /**
     * Close the dialog
     */
    private void close() {
        // Only hides the dialog; because it is modal, this returns control to the code that showed
        // it.
        this.setVisible(false);
    }
}

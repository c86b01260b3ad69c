package com.alrovel.jpos.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps the identifier in front of a label to its UPOS symbology, from the label identifiers file
 * that DLSProperties names (lines "decodeType,identifier,UPOS symbology"; '#' starts a comment).
 */
public class LabelParser {
    private static final Logger LOG = LogManager.getLogger(LabelParser.class);
    private static LabelParser instance = null;

    private final List<LabelRow> rows = new ArrayList<LabelRow>();
    private String decodeType = "";

    private LabelParser() {
        String file = DLSResource.findResourceFile(DLSProperties.getInstance().getLabelIdentifiersFile());
        if (file.isEmpty()) {
            LOG.error("LabelParser: label identifiers file not found.");
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] cols = line.split(",");
                if (cols.length == 3 && !line.startsWith("#")) {
                    rows.add(new LabelRow(cols[0].trim(), cols[1].trim(), Integer.parseInt(cols[2].trim())));
                }
            }
        } catch (IOException | NumberFormatException e) {
            LOG.error("LabelParser: error reading " + file, e);
        }
    }

    public static synchronized LabelParser getInstance() {
        if (instance == null) {
            instance = new LabelParser();
        }
        return instance;
    }

    public void setDecodeType(String decodeType) {
        this.decodeType = decodeType;
    }

    /**
     * @return the row of the current decode type whose identifier is exactly the given bytes, or
     *         null if there is none
     */
    public LabelRow extractBarcodeType(byte[] identifier) {
        String id = new String(identifier);
        for (LabelRow row : rows) {
            if (row.matches(decodeType, id)) {
                return row;
            }
        }
        return null;
    }
}

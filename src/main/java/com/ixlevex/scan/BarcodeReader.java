/*
 * Wraps one ZXing MultiFormatReader. setHints turns a table keyed by HintKey into ZXing decode
 * hints, keeps them in a field and installs them on the reader. decode then reads one symbol with
 * the reader's state, and decodeAll reads every symbol, passing the kept hints to the multi-symbol
 * search. toScanResult turns each ZXing result into a ScanResult, mapping the format back to its
 * ItemSpec and joining the byte segments.
 */
package com.ixlevex.scan;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Decodes one symbol, or every symbol, of a binarised image with ZXing, under hints given in
 * HintKey's terms.
 */
public final class BarcodeReader {
    private final MultiFormatReader reader = new MultiFormatReader();
    private Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();

    public void setHints(Hashtable<HintKey, Object> table) {
        // A new table is built on each call, so hints from an earlier call do not carry over.
        hints = new Hashtable<DecodeHintType, Object>();
        Collection<?> types = (Collection<?>) table.get(HintKey.FORMATS);
        if (types != null) {
            Vector<Object> formats = new Vector<Object>();
            for (Object type : types) {
                // Types without a ZXing format are dropped; for example forFlags(0x4800) gives
                // TYPE_800 and TYPE_4000, and only EAN_13 reaches POSSIBLE_FORMATS.
                if (((ItemSpec) type).format != null) formats.add(((ItemSpec) type).format);
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (table.get(HintKey.CHARSET) != null) {
            hints.put(DecodeHintType.CHARACTER_SET, table.get(HintKey.CHARSET));
        }
        // Only the presence of a key counts: either one turns on TRY_HARDER, whatever value it
        // maps to.
        if (table.containsKey(HintKey.DEEP_SCAN) || table.containsKey(HintKey.FULL_SCAN)) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        reader.setHints(hints);
    }

    public ScanResult decode(BinaryBitmap image) throws ReaderException {
        return toScanResult(reader.decodeWithState(image));
    }

    public ScanResult[] decodeAll(BinaryBitmap image) throws ReaderException {
        // ZXing throws NotFoundException, a ReaderException, when it finds nothing, so a returned
        // array has at least one entry.
        Result[] found = new GenericMultipleBarcodeReader(reader).decodeMultiple(image, hints);
        ScanResult[] results = new ScanResult[found.length];
        for (int i = 0; i < found.length; i++) {
            results[i] = toScanResult(found[i]);
        }
        return results;
    }

    public void reset() {
        reader.reset();
    }

    // The raw bytes are the symbol's byte segments joined, or null where ZXing reports none.
    private static ScanResult toScanResult(Result result) {
        byte[] raw = null;
        Hashtable<?, ?> metadata = result.getResultMetadata();
        Vector<?> segments = metadata == null ? null : (Vector<?>) metadata.get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object segment : segments) {
                out.write((byte[]) segment, 0, ((byte[]) segment).length);
            }
            raw = out.toByteArray();
        }
        // forFormat gives null for a format that no ItemSpec declares, so callers must check
        // getFormat before they use it.
        return new ScanResult(result.getText(), raw, ItemSpec.forFormat(result.getBarcodeFormat()),
                result.getTimestamp());
    }
}

package com.ixlevex.encode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;
import com.ixlevex.fitqr.IFitBarDecoding;
import com.ixlevex.scan.BarcodeReader;
import com.ixlevex.scan.HintKey;
import com.ixlevex.scan.ItemSpec;
import com.ixlevex.scan.ScanResult;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The SDK's own reader: decodes the types that a settings record enables, or draws the record as
 * a 2-D code.
 */
public final class CodeReader {

    // The app's decoding hook is taken as handed in; no member of it is called.
    public CodeReader(IFitBarDecoding decoding) {
    }

    /** The record as RecordWriter lays it out. */
    public byte[] pack(RecordWriter record) {
        // A first call with no buffer gives the length, and the second writes into an array of
        // exactly that size.
        byte[] data = new byte[record.serializeTo(null, 0)];
        record.serializeTo(data, 0);
        return data;
    }

    /**
     * With an image, every symbol in it of the types whose flags are set in the record's features
     * word, each as its type flag and content bytes; null when none could be read. Without one,
     * the record's QR code, as its modules (0 for a dark one) and size.
     */
    public ReadResults read(GrayImage image, RecordWriter record) {
        byte[] packed = pack(record);
        // With no image, the record is drawn as a QR code instead of being used as decoding
        // settings.
        if (image == null) return draw(packed);
        // The features word follows the magic.
        int features = ((packed[4] & 0xFF) << 24) | ((packed[5] & 0xFF) << 16)
                | ((packed[6] & 0xFF) << 8) | (packed[7] & 0xFF);
        // FORMATS keeps ZXing to the enabled types. BarcodeReader checks only whether DEEP_SCAN is
        // present, so the key doubles as its own value.
        Hashtable<HintKey, Object> hints = new Hashtable<HintKey, Object>();
        hints.put(HintKey.FORMATS, ItemSpec.forFlags(features));
        hints.put(HintKey.DEEP_SCAN, HintKey.DEEP_SCAN);
        BarcodeReader reader = new BarcodeReader();
        reader.setHints(hints);
        ScanResult[] found;
        try {
            // When no symbol is found at all, the exception path returns null rather than an empty
            // result.
            found = reader.decodeAll(new BinaryBitmap(new HybridBinarizer(image)));
        } catch (ReaderException e) {
            return null;
        }
        Vector<ItemInfo> items = new Vector<ItemInfo>();
        for (ScanResult result : found) {
            // A type counts as enabled when its flag shares any bit with the features word.
            // Symbols with no matching type are dropped too, so the result can be empty.
            if (result.getFormat() == null || (result.getFormat().getTypeId() & features) == 0) continue;
            ItemInfo item = new ItemInfo();
            item.type = result.getFormat().getTypeId();
            // The joined byte segments are preferred; the text's UTF-8 bytes take their place when
            // ZXing gave none.
            item.rawData = result.getRawBytes() != null ? result.getRawBytes()
                    : result.getText().getBytes(StandardCharsets.UTF_8);
            items.add(item);
        }
        return new ReadResults(items.toArray(new ItemInfo[items.size()]));
    }

    private static ReadResults draw(byte[] packed) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // ISO-8859-1 maps each byte to one char and back, so every byte of the record goes into
        // the code unchanged.
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        QRCode code = new QRCode();
        try {
            Encoder.encode(new String(packed, StandardCharsets.ISO_8859_1), ErrorCorrectionLevel.L, hints, code);
        } catch (WriterException e) {
            // Null when the record cannot be encoded.
            return null;
        }
        ByteMatrix matrix = code.getMatrix();
        ItemInfo item = new ItemInfo();
        item.type = ItemSpec.TYPE_500003.getTypeId();
        item.stride = matrix.getWidth();
        item.count = matrix.getHeight();
        item.processedData = new byte[item.stride * item.count];
        for (int y = 0; y < item.count; y++) {
            for (int x = 0; x < item.stride; x++) {
                // ZXing marks a dark module with 1; here dark becomes 0 and light 1, stored row by
                // row with stride equal to the width.
                item.processedData[y * item.stride + x] = (byte) (matrix.get(x, y) == 1 ? 0 : 1);
            }
        }
        return new ReadResults(new ItemInfo[] {item});
    }
}

/*
 * The conversion service of the replacement server (stand-in for the maker's conversion servers).
 * POST convert/<api path> (multipart: userid, AppSecret, serverid, file_key, file, and per tool
 * quality / password / format) starts a job and makes the file record; GET convert/job?file_key=
 * follows it. pdf/compress re-saves the PDF with PDFBox, its images re-encoded as JPEG at the
 * quality; doc/wordcompress and doc/pptcompress re-pack the OOXML zip with the images under
 * word/media or ppt/media re-encoded at the quality. CAD conversion is a CAD system's work:
 * cad/toimage makes a PNG/JPG/PDF page saying it is a stand-in; cad/version returns the drawing as it is,
 * or a DXF saying it is a stand-in when a DWG is asked to become DXF.
 */
package com.example.yinleme.server;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class Conversions {
    static final String SERVER_ID = "local1";
    private static final Map<String, Job> JOBS = new ConcurrentHashMap<>();

    static final class Job {
        volatile String status = "converting";
        volatile int progress;
        volatile String msg = "";
        Future<?> task;
    }

    private Conversions() { }

    static void cancelAll() {
        for (Job j : JOBS.values()) if (j.task != null) j.task.cancel(true);
        JOBS.clear();
    }

    static Object handle(String path, ReplacementServer.Req r) throws IOException {
        if (path.equals("job")) return job(r.get("file_key"));
        String type;
        switch (path) {
            case "pdf/compress": type = "pdfcompress"; break;
            case "doc/wordcompress": type = "wordcompress"; break;
            case "doc/pptcompress": type = "pptcompress"; break;
            case "cad/toimage": type = "cadtoimage"; break;
            case "cad/version": type = "cadversion"; break;
            default: return ReplacementServer.fail("没有这个接口: " + path);
        }
        byte[] data = r.files.get("file");
        String name = r.fileNames.get("file");
        synchronized (ReplacementServer.class) {
            if (!ReplacementServer.state.appSecret.equals(r.get("AppSecret")) || !SERVER_ID.equals(r.get("serverid"))) {
                return ReplacementServer.fail("AppSecret错误");
            }
            if (data == null || name == null) return ReplacementServer.fail("没有文件");
        }
        String key = r.get("file_key").isEmpty() ? UUID.randomUUID().toString().replace("-", "") : r.get("file_key");
        String outName = outputName(type, name, r.get("format"));
        ReplacementServer.Record rec;
        synchronized (ReplacementServer.class) {
            rec = ReplacementServer.newRecord(r, key, outName, type, SERVER_ID, "0");
            rec.new_file_size = data.length;
            ReplacementServer.save();
        }
        Job job = new Job();
        JOBS.put(key, job);
        Map<String, String> fields = new HashMap<>(r.fields);
        job.task = ReplacementServer.JOBS.submit(() -> run(job, rec, type, data, name, fields));
        return ReplacementServer.ok(ReplacementServer.map("file_key", key));
    }

    private static String outputName(String type, String name, String format) {
        if (!type.startsWith("cad")) return name;
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = format.isEmpty() ? (type.equals("cadtoimage") ? "png" : (dot < 0 ? "dwg" : name.substring(dot + 1))) : format.toLowerCase();
        return base + "." + ext;
    }

    private static Object job(String key) {
        Job j = JOBS.get(key);
        if (j == null) return ReplacementServer.fail("任务不存在");
        synchronized (ReplacementServer.class) {
            ReplacementServer.Record x = ReplacementServer.record(key);
            return ReplacementServer.ok(ReplacementServer.map("status", j.status, "progress", j.progress, "msg", j.msg,
                    "new_file_name", x == null ? "" : x.new_file_name, "new_file_size", x == null ? 0 : x.new_file_size,
                    "fileurl", x == null ? "" : x.fileurl, "downloadurl", x == null ? "" : x.downloadurl));
        }
    }

    private static void run(Job job, ReplacementServer.Record rec, String type, byte[] in, String name, Map<String, String> f) {
        try {
            float quality = Math.max(1, Math.min(100, parse(f.get("quality"), 70))) / 100f;
            byte[] out;
            switch (type) {
                case "pdfcompress": out = compressPdf(in, f.get("password"), quality, parse(f.get("page_value"), 0), job); break;
                case "wordcompress": out = compressOoxml(in, "word/media/", quality); break;
                case "pptcompress": out = compressOoxml(in, "ppt/media/", quality); break;
                case "cadtoimage": out = cadImage(name, rec.new_file_name); break;
                default: out = rec.new_file_name.toLowerCase().endsWith(".dxf") && !name.toLowerCase().endsWith(".dxf")
                        ? dxf("CAD version conversion stand-in (no CAD system here): " + name) : in;
            }
            String url = ReplacementServer.store(out, rec.new_file_name);
            synchronized (ReplacementServer.class) {
                rec.new_file_size = out.length;
                rec.fileurl = url;
                rec.downloadurl = url;
                ReplacementServer.save();
            }
            job.progress = 100;
            job.status = "done";
        } catch (Throwable t) {
            synchronized (ReplacementServer.class) {
                rec.status = "2";
                ReplacementServer.save();
            }
            job.msg = t instanceof org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException ? "文件密码错误" : "转换失败: " + t.getMessage();
            job.status = "failed";
        }
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * Re-saves the PDF, each image re-encoded as JPEG at the quality where that is smaller;
     * pageLimit > 0 (page_value, sent for non-members) keeps only that many first pages.
     */
    static byte[] compressPdf(byte[] in, String password, float quality, int pageLimit, Job job) throws IOException {
        try (PDDocument doc = PDDocument.load(in, password == null ? "" : password)) {
            if (doc.isEncrypted()) doc.setAllSecurityToBeRemoved(true);
            while (pageLimit > 0 && doc.getNumberOfPages() > pageLimit) doc.removePage(doc.getNumberOfPages() - 1);
            Map<COSStream, PDImageXObject> done = new HashMap<>();
            int n = doc.getNumberOfPages(), i = 0;
            for (PDPage page : doc.getPages()) {
                compressImages(doc, page.getResources(), quality, done);
                if (job != null) job.progress = 10 + 80 * ++i / Math.max(1, n);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static void compressImages(PDDocument doc, PDResources res, float quality, Map<COSStream, PDImageXObject> done) throws IOException {
        if (res == null) return;
        for (COSName name : res.getXObjectNames()) {
            PDXObject x = res.getXObject(name);
            if (x instanceof PDFormXObject) {
                compressImages(doc, ((PDFormXObject) x).getResources(), quality, done);
            } else if (x instanceof PDImageXObject && !((PDImageXObject) x).isStencil()) {
                COSStream s = x.getCOSObject();
                if (!done.containsKey(s)) {
                    PDImageXObject jpeg = JPEGFactory.createFromImage(doc, ((PDImageXObject) x).getImage(), quality);
                    done.put(s, jpeg.getCOSObject().getLength() < s.getLength() ? jpeg : null);
                }
                if (done.get(s) != null) res.put(name, done.get(s));
            }
        }
    }

    /** Re-packs an OOXML zip; JPEG/PNG images under the media folder are re-encoded at the quality where that is smaller. */
    static byte[] compressOoxml(byte[] in, String media, float quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(in)); ZipOutputStream zout = new ZipOutputStream(out)) {
            zout.setLevel(9);
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] data = ReplacementServer.readAll(zin);
                String lower = e.getName().toLowerCase();
                if (lower.startsWith(media)) {
                    byte[] small = lower.endsWith(".png") ? png(data, quality)
                            : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? jpeg(data, quality) : null;
                    if (small != null && small.length < data.length) data = small;
                }
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(data);
                zout.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] jpeg(byte[] data, float quality) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) return null;
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(img, 0, 0, Color.WHITE, null);
        g.dispose();
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(rgb, null, null), p);
        } finally {
            w.dispose();
        }
        return out.toByteArray();
    }

    /** PNG stays PNG: the colour levels are cut to the quality (fewer levels pack smaller), alpha kept. */
    private static byte[] png(byte[] data, float quality) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) return null;
        int bits = Math.max(2, Math.round(8 * quality)), mask = (0xFF << (8 - bits)) & 0xFF;
        int m = 0xFF000000 | mask << 16 | mask << 8 | mask;
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) out.setRGB(x, y, img.getRGB(x, y) & m);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    /** A minimal DXF (R12) drawing holding one line of text. */
    private static byte[] dxf(String text) {
        return ("0\nSECTION\n2\nENTITIES\n0\nTEXT\n8\n0\n10\n0\n20\n0\n30\n0\n40\n10\n1\n" + text
                + "\n0\nENDSEC\n0\nEOF\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Stand-in for a CAD system: a page of the asked type that says so. */
    private static byte[] cadImage(String source, String outName) throws IOException {
        String text = "CAD conversion stand-in (no CAD system here): " + source;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (outName.toLowerCase().endsWith(".pdf")) {
            try (PDDocument doc = new PDDocument()) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 12);
                    cs.newLineAtOffset(40, 700);
                    cs.showText(text.replaceAll("[^\\x20-\\x7e]", "?"));
                    cs.endText();
                }
                doc.save(out);
            }
            return out.toByteArray();
        }
        BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 600);
        g.setColor(Color.BLACK);
        g.drawRect(20, 20, 760, 560);
        g.drawString(text, 40, 300);
        g.dispose();
        ImageIO.write(img, outName.toLowerCase().endsWith(".png") ? "png" : "jpeg", out);
        return out.toByteArray();
    }
}

/*
 * Extracts text, metadata and language guesses from an uploaded document with Tika, using
 * Tesseract for images and for images embedded in PDFs. The text collected by the content handler
 * is the return value and so the new message body, while metadata and languages go into headers as
 * JSON strings. Parsing and language detection fail independently: either failure is logged and
 * only its header is left unset.
 */
package de.quadavo.ocrdaemon;

import com.mongodb.util.JSON;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.camel.Body;
import org.apache.camel.Headers;
import org.apache.tika.langdetect.OptimaizeLangDetector;
import org.apache.tika.language.detect.LanguageResult;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.ContentHandlerDecorator;

public class Detection {
    
    public String detection(@Body byte[] body, @Headers Map<String, Object> headers) {

        // Define content handler.
        ContentHandlerDecorator contentHandler = new ContentHandlerDecorator() {

            private String bodyContent = "";

            @Override
            public void characters(char[] ch, int start, int length) {

                // Only character chunks of 2 to 4095 chars are kept, each followed by a line
                // separator, so single characters and very large runs are dropped from the text.
                if (length > 1 && length < 4096) {

                    this.bodyContent = this.bodyContent + (new String(ch, start, length) + System.getProperty("line.separator"));

                }

            }

            @Override
            public String toString() {

                return this.bodyContent;

            }

        };

        // Define metadata holder.
        Metadata metadata = new Metadata();

        // Define parser context and add tesseract config.
        ParseContext parseContext = new ParseContext();
        TesseractOCRConfig tesseractOCRConfig = new TesseractOCRConfig();
        tesseractOCRConfig.setTesseractPath(OcrDaemon.tesseractPath);
        tesseractOCRConfig.setTessdataPath(OcrDaemon.tessdataPath);
        // English is always added in front, e.g. a languages setting of "deu+fra" becomes
        // "eng+deu+fra".
        tesseractOCRConfig.setLanguage("eng+" + OcrDaemon.languages);
        parseContext.set(TesseractOCRConfig.class, tesseractOCRConfig);

        // Add inline image extraction to pdf config.
        PDFParserConfig pdfParserConfig = new PDFParserConfig();
        // Makes images inside PDFs available to OCR.
        pdfParserConfig.setExtractInlineImages(true);
        parseContext.set(PDFParserConfig.class, pdfParserConfig);

        // Add auto detect parser to context.
        AutoDetectParser autoDetectParser = new AutoDetectParser();
        // Registering the parser in the context lets Tika parse embedded documents with the same
        // auto-detection.
        parseContext.set(Parser.class, autoDetectParser);

        // Try to parse.
        try {

            // Parse text and metadata.
            OcrDaemon.LOGGER.log(Level.INFO, "Parsing text & metadata...");
            autoDetectParser.parse(new ByteArrayInputStream(body), contentHandler, metadata, parseContext);
            Map<String, String> metadataMap = new HashMap<>();
            for (String name : metadata.names()) {
                // Values of 500 characters or more are left out of the header; metadata.get
                // returns only the first value of a multi-valued name.
                if (metadata.get(name).length() < 500) {
                    metadataMap.put(name,  metadata.get(name));
                }
            }
            headers.put("metadata", JSON.serialize(metadataMap));

        } catch (Exception ex) {

            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while parsing text & metadata.", ex);

        }

        // Try to detect language.
        try {

            // Detect language.
            OcrDaemon.LOGGER.log(Level.INFO, "Detecting language...");
            OptimaizeLangDetector optimaizeLangDetector = new OptimaizeLangDetector();
            optimaizeLangDetector.loadModels();
            // Runs on whatever text was collected, even if parsing failed part way.
            List<LanguageResult> languageResults = optimaizeLangDetector.detectAll(contentHandler.toString());
            Map<String, String> languagesMap = new HashMap<>();
            for (LanguageResult languageResult : languageResults) {
                // Maps language code to confidence level name; a code seen twice keeps the later
                // entry.
                languagesMap.put(languageResult.getLanguage(), languageResult.getConfidence().toString());
            }
            headers.put("languages", JSON.serialize(languagesMap));

        } catch (Exception ex) {

            OcrDaemon.LOGGER.log(Level.SEVERE, "Error while detecting language.", ex);

        }

        // Put text as string into body.
        return contentHandler.toString();

    }

}

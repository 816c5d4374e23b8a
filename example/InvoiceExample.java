// The library in short: fills the template example/invoice.odt (made with LibreOffice) with an
// invoice and its items, writes the filled document to target/invoice.odt and turns it into
// target/invoice.pdf with the LibreOffice that listens for UNO on localhost:8100.
// Run from the project folder after `mvn -B package -DskipTests`:
//   java -cp 'target/gallabex-report-1.0-SNAPSHOT.jar:target/lib/*' example/InvoiceExample.java
import com.gallabex.report.od.ODRecord;
import com.gallabex.report.od.TextDocument;
import com.gallabex.report.oo.DirectOpenOfficeProxy;
import com.gallabex.report.ooservice.OOJob;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

public class InvoiceExample {

	public static void main(String[] args) throws Exception {
		ODRecord invoice = new ODRecord();
		invoice.put("customer", "Ann Smith");
		invoice.put("date", LocalDate.of(2026, 12, 17));
		invoice.put("items", List.of(item("Pen", "2.50"), item("Ink", "3.20")));

		// ${…} in the template reads the record as "data"; the row with ${data.items} repeats per item
		TextDocument document = new TextDocument(new File("example/invoice.odt"), "en", null);
		document.setValues(invoice);
		document.saveDocumentData(new File("target/invoice.odt"));

		OOJob job = new OOJob();
		job.setInputFormat("odt");
		job.setOutputFormat("pdf");
		job.setData(document.getDocumentData());
		Files.write(Path.of("target/invoice.pdf"), new DirectOpenOfficeProxy().prepareDocument(job));
		System.out.println("Wrote target/invoice.odt and target/invoice.pdf");
		// the UNO connection to LibreOffice keeps threads of its own alive
		System.exit(0);
	}

	private static ODRecord item(String article, String price) {
		ODRecord item = new ODRecord();
		item.put("article", article);
		item.put("price", new BigDecimal(price));
		return item;
	}
}

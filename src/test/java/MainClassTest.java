/*
 * Runs mainClass.main three times against the live repository and checks its folders and output.
 * The first two runs make and then remake the user's public and share folders. Each folder must
 * then hold a readme whose text equals the matching file under etc. The third run's console output
 * is captured. It must report deleting both folders, which shows that a rerun clears what the
 * earlier run left.
 */
import com.rivetlogic.core.cma.api.SearchService;
import com.rivetlogic.core.cma.impl.AuthenticationServiceImpl;
import com.rivetlogic.core.cma.impl.ContentServiceImpl;
import com.rivetlogic.core.cma.impl.SearchServiceImpl;
import com.rivetlogic.core.cma.repo.Node;
import com.rivetlogic.core.cma.repo.SortDefinition;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * mainClass started through main, its results looked up with the services of
 * core/cma-core-context.xml as mainClass does.
 */
public class MainClassTest extends TestCase {

	/**
	 * Builds a new Spring context and logs in with it. It then runs a Lucene query for cm:content
	 * at the given path under company home and requires exactly one hit, using the path as the
	 * failure message. The content of that node is streamed into memory, the login is invalidated,
	 * the context is closed, and the text is returned.
	 */
	private String readContent(String path) throws Exception {
		ConfigurableApplicationContext context = new ClassPathXmlApplicationContext("classpath*:core/cma-core-context.xml");
		AuthenticationServiceImpl authenticationService = (AuthenticationServiceImpl) context.getBean("authenticationService");
		SearchServiceImpl searchService = (SearchServiceImpl) context.getBean("searchService");
		ContentServiceImpl contentService = (ContentServiceImpl) context.getBean("contentService");
		Ticket ticket = authenticationService.authenticate("http://localhost:8080/alfresco/service", "admin", "admin".toCharArray());
		List<Node> nodes = searchService.query(ticket, new StoreRef("workspace://SpacesStore"), SearchService.QueryLanguage.lucene,
				"+PATH:\"/app:company_home" + path + "\" AND TYPE:\"cm:content\"", new ArrayList<QName>(), false, false, false, false, 100,
				new ArrayList<SortDefinition>());
		assertEquals(path, 1, nodes.size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		contentService.readContentIntoStream(ticket, nodes.get(0).getNodeRef(), ContentModel.PROP_CONTENT, out);
		authenticationService.invalidateTicket(ticket);
		context.close();
		return out.toString();
	}

	public void testRunsMakeAndRemakeTheFoldersOfJdoe1() throws Exception {
		mainClass.main(new String[0]);
		mainClass.main(new String[0]);
		// Both sides are decoded with the default charset, as in readContent, so equal bytes
		// compare as equal strings.
		assertEquals(new String(Files.readAllBytes(Paths.get("etc/PUBLIC_README.TXT"))), readContent("/cm:jdoe1/cm:public/cm:PUBLIC_README.TXT"));
		assertEquals(new String(Files.readAllBytes(Paths.get("etc/SHARE_README.TXT"))), readContent("/cm:jdoe1/cm:share/cm:SHARE_README.TXT"));

		// System.out is swapped for a buffer only around the third run. It is restored in finally,
		// so later output still reaches the console even if main throws.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			mainClass.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		assertTrue(printed.toString(), printed.toString().contains("Deleting public folder"));
		assertTrue(printed.toString(), printed.toString().contains("Deleting share folder"));
	}
}

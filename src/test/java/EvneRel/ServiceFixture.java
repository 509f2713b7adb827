/*
 * Sets up a local HTTP service over a folder of JSON files, and a DataConnection pointed at it.
 * The constructor copies the metadata resource to $metadata and writes users, groups, messages,
 * plans, tasks, calendar views and a drive tree. It then starts ServiceStub on port 0, which lets
 * the system pick a free port, and sets the connection's BaseURL and token. Tests add data through
 * write() and run SELECTs through rows().
 */
package EvneRel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

/**
 * Test data for the service stand-in, written to a folder, and a connection to it.
 */
class ServiceFixture {
    final Path root;
    final ServiceStub stub;
    final DataConnection connection = new DataConnection();

    ServiceFixture(Path root) throws IOException {
        this.root = root;
        // The resource must be on the test classpath; if it is missing, in is null and
        // readAllBytes throws NullPointerException.
        try (InputStream in = ServiceFixture.class.getResourceAsStream("/metadata.xml")) {
            Files.write(root.resolve("$metadata"), in.readAllBytes());
        }
        write("users", "[{'id':'u1','displayName':'Ann','businessPhones':['1']},{'id':'u2','displayName':'Bo','businessPhones':[]}]");
        write("groups", "[{'id':'g1','displayName':'One'},{'id':'g2','displayName':'Two'}]");
        write("users/u1/messages", "[{'id':'m1','subject':'Hi','from':{'emailAddress':{'address':'a@x'}}},"
                + "{'id':'m2','subject':'Invite','@odata.type':'#microsoft.graph.eventMessage'}]");
        write("users/u2/messages", "[{'id':'m3','subject':'Yo'}]");
        write("me/messages", "[{'id':'m0','subject':'Mine'}]");
        write("groups/g1/planner/plans", "[{'id':'p1','title':'x'}]");
        write("groups/g2/planner/plans", "[{'id':'p2','title':'Plan B'},{'id':'p3','title':'Plan C'}]");
        write("planner/tasks", "[{'id':'t1','title':'Task one'}]");
        write("planner/plans/p1/tasks", "[{'id':'t1','title':'Task one'},{'id':'t2','title':'Task two'}]");
        write("me/calendar/view", "[{'id':'v0','subject':'Default'}]");
        write("users/u1/calendars/c1/view", "[{'id':'v1','subject':'Team'}]");
        // The drive tree spans three listings: the root holds folder f1 and file x1, f1 holds
        // folder f2, and f2 holds x2, linked by driveId and parent id.
        write("me/drive/root/children", "[{'id':'f1','name':'Docs','folder':{'childCount':1},'parentReference':{'driveId':'d1','id':'root'}},"
                + "{'id':'x1','name':'a.txt','parentReference':{'driveId':'d1','id':'root'}}]");
        write("drives/d1/items/f1/children", "[{'id':'f2','name':'Sub','folder':{'childCount':1},'parentReference':{'driveId':'d1','id':'f1'}}]");
        write("drives/d1/items/f2/children", "[{'id':'x2','name':'deep.txt','parentReference':{'driveId':'d1','id':'f2'}}]");
        // Started only after the data is written, so the first request already finds every file.
        stub = new ServiceStub(root, 0);
        connection.set("BaseURL", stub.getBaseUrl());
        connection.set("OAuthAccessToken", "test-token");
        ConnectorRegistry.register(this, connection);
    }

    void write(String path, String json) throws IOException {
        // Each path maps to a .json file under root, with folders created as needed.
        Path file = root.resolve(path + ".json");
        Files.createDirectories(file.getParent());
        // Every single quote becomes a double quote, so the data can be written without escapes,
        // but no value can contain a single quote.
        Files.writeString(file, json.replace('\'', '"'));
    }

    /** The rows of a SELECT, run by Office365Query.open through the provider. */
    List<MetadataRow> rows(String sql, PageProvider pages) throws SchemaException {
        // The parsed SELECT and the page provider go in as the statement and pageprovider inputs,
        // and the provider runs on the SELECT's table.
        SelectQuery select = SqlStatement.parse(sql).getSelect();
        Hashtable<String, Object> inputs = new Hashtable<>();
        inputs.put("statement", select);
        inputs.put("pageprovider", pages);
        return new DataProvider().execute(connection, select.getTableName(), inputs).getRows();
    }
}

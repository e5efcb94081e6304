// Stand-in for the app's cloud server, for the tests and the start command: answers every PHP path the app
// posts to (whatever the host name) over http and https, from an H2 in-memory database, as spec/server.md
// describes. Report paths are in Reports.java. Usage: java stub.MwServer [httpPort] [httpsPort] [keystore.p12] [password]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MwServer {

    static Connection db;

    static final String SCHEMA = ""
        + "CREATE TABLE goods(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR, prim VARCHAR DEFAULT '', pack DOUBLE DEFAULT 1,"
        + " barcode VARCHAR DEFAULT '', code VARCHAR DEFAULT '', pcen DOUBLE DEFAULT 0, zcen DOUBLE DEFAULT 0, flag_del INT DEFAULT 0);"
        + "CREATE TABLE klients(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR, prim VARCHAR DEFAULT '', type_kl INT DEFAULT 1, flag_del INT DEFAULT 0);"
        + "CREATE TABLE stores(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR, prim VARCHAR DEFAULT '', flag_del INT DEFAULT 0);"
        + "CREATE TABLE prh(id INT AUTO_INCREMENT PRIMARY KEY, docdate DATE, id_klients INT DEFAULT 1, id_stores INT DEFAULT 1, prim VARCHAR DEFAULT '');"
        + "CREATE TABLE nkl(id INT AUTO_INCREMENT PRIMARY KEY, docdate DATE, id_klients INT DEFAULT 1, id_stores INT DEFAULT 1, prim VARCHAR DEFAULT '');"
        + "CREATE TABLE vnk(id INT AUTO_INCREMENT PRIMARY KEY, docdate DATE, id_stores_i INT DEFAULT 1, id_stores_p INT DEFAULT 1, prim VARCHAR DEFAULT '');"
        + "CREATE TABLE money(id INT AUTO_INCREMENT PRIMARY KEY, docdate DATE, id_klient_i INT, id_klient_p INT, sum_m DOUBLE DEFAULT 0, prim VARCHAR DEFAULT '');"
        + "CREATE SEQUENCE item_seq;"
        + "CREATE TABLE prh_items(id INT DEFAULT NEXT VALUE FOR item_seq PRIMARY KEY, id_z INT, id_goods INT, kol DOUBLE DEFAULT 0, zcen DOUBLE DEFAULT 0, rcen DOUBLE DEFAULT 0);"
        + "CREATE TABLE nkl_items(id INT DEFAULT NEXT VALUE FOR item_seq PRIMARY KEY, id_z INT, id_goods INT, kol DOUBLE DEFAULT 0, zcen DOUBLE DEFAULT 0, rcen DOUBLE DEFAULT 0);"
        + "CREATE TABLE vnk_items(id INT DEFAULT NEXT VALUE FOR item_seq PRIMARY KEY, id_z INT, id_goods INT, kol DOUBLE DEFAULT 0, zcen DOUBLE DEFAULT 0, rcen DOUBLE DEFAULT 0);"
        + "CREATE VIEW ledger(kind, line_id, doc_id, docdate, id_klients, id_goods, id_stores, zcen, rcen, kol_plus, kol_minus, kol_plus_v, kol_minus_v) AS"
        + " SELECT 'prh', i.id, d.id, d.docdate, d.id_klients, i.id_goods, d.id_stores, i.zcen, i.rcen, i.kol, CAST(0 AS DOUBLE), CAST(0 AS DOUBLE), CAST(0 AS DOUBLE)"
        + " FROM prh_items i JOIN prh d ON d.id = i.id_z"
        + " UNION ALL SELECT 'nkl', i.id, d.id, d.docdate, d.id_klients, i.id_goods, d.id_stores, i.zcen, i.rcen, CAST(0 AS DOUBLE), i.kol, CAST(0 AS DOUBLE), CAST(0 AS DOUBLE)"
        + " FROM nkl_items i JOIN nkl d ON d.id = i.id_z"
        + " UNION ALL SELECT 'vnk_i', i.id, d.id, d.docdate, 0, i.id_goods, d.id_stores_i, i.zcen, i.rcen, CAST(0 AS DOUBLE), CAST(0 AS DOUBLE), CAST(0 AS DOUBLE), i.kol"
        + " FROM vnk_items i JOIN vnk d ON d.id = i.id_z"
        + " UNION ALL SELECT 'vnk_p', i.id, d.id, d.docdate, 0, i.id_goods, d.id_stores_p, i.zcen, i.rcen, CAST(0 AS DOUBLE), CAST(0 AS DOUBLE), i.kol, CAST(0 AS DOUBLE)"
        + " FROM vnk_items i JOIN vnk d ON d.id = i.id_z;"
        + "INSERT INTO klients(name) VALUES('—');"
        + "INSERT INTO stores(name) VALUES('Основной склад')";

    // Four stock sums per batch (good, store, purchase price) over all documents.
    static final String BATCHES = "SELECT id_goods, id_stores, zcen, ROUND(SUM(kol_plus), 3) kol_plus, ROUND(SUM(kol_minus), 3) kol_minus,"
        + " ROUND(SUM(kol_plus_v), 3) kol_plus_v, ROUND(SUM(kol_minus_v), 3) kol_minus_v FROM ledger GROUP BY id_goods, id_stores, zcen";

    static final String GOOD_COLS = "g.id, g.id id_goods, g.name, UPPER(g.name) upname, SUBSTRING(UPPER(g.name), 1, 1) first_char,"
        + " g.prim, g.pack, g.barcode, g.code, g.pcen, g.flag_del";

    public static void main(String[] a) throws Exception {
        int httpPort = a.length > 0 ? Integer.parseInt(a[0]) : 80;
        int httpsPort = a.length > 1 ? Integer.parseInt(a[1]) : 443;
        String ksFile = a.length > 2 ? a[2] : "target/tls/server.p12";
        char[] pw = (a.length > 3 ? a[3] : "changeit").toCharArray();

        db = DriverManager.getConnection("jdbc:h2:mem:mw;DB_CLOSE_DELAY=-1");
        try (Statement st = db.createStatement()) {
            for (String sql : SCHEMA.split(";")) st.execute(sql);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ksFile)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", MwServer::serve);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("MwServer ready");
    }

    static void serve(HttpExchange x) throws IOException {
        int code = 200;
        String body;
        String path = x.getRequestURI().getPath();
        path = path.substring(path.lastIndexOf('/') + 1);
        try {
            Map<String, String> prm = new HashMap<>();
            parse(x.getRequestURI().getRawQuery(), prm);
            parse(new String(x.getRequestBody().readAllBytes(), UTF_8), prm);
            synchronized (db) {
                body = handle(path, prm, db);
                if (body == null) body = Reports.handle(path, prm, db);
            }
            if (body == null) {
                code = 404;
                body = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "";
        }
        byte[] b = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", (path.contains("-json") ? "application/json" : "text/plain") + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    static void parse(String s, Map<String, String> m) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
    }

    // Answer body of a path of this file, null when the path is not one of them.
    static String handle(String path, Map<String, String> p, Connection c) throws SQLException {
        switch (path) {
            case "get-lic-v2.php":
            case "create-db.php":
                return "";
            case "list-goods-json.php": return listGoods(p, c);
            case "insert-good.php":
                return insert(c, "INSERT INTO goods(name, prim, code, barcode, pack, pcen) VALUES(?, ?, ?, ?, ?, ?)",
                    p(p, "name"), p(p, "prim"), p(p, "code"), p(p, "barcode"), d(p, "pack"), d(p, "pcen"));
            case "update-good.php": return update(c, "goods", p, "name", "prim", "code", "barcode", "pack", "pcen", "flag_del");
            case "get-name-tov.php": return text(c, "SELECT name FROM goods WHERE id = ?", id(p, "id_good"));
            case "list-klients-dolg-json.php": return listKlients(p, c);
            case "list-klients-json.php":
                return rows(c, "SELECT id, name, UPPER(name) upname, prim, type_kl, flag_del FROM klients WHERE id = ?", id(p, "id"));
            case "insert-klient.php":
                return insert(c, "INSERT INTO klients(name, prim, type_kl) VALUES(?, ?, ?)",
                    p(p, "name"), p(p, "prim"), p(p, "type_kl").isEmpty() ? 1 : id(p, "type_kl"));
            case "update-klient.php": return update(c, "klients", p, "name", "prim", "type_kl", "flag_del");
            case "list-stores-json.php": return listStores(p, c);
            case "insert-store.php": return insert(c, "INSERT INTO stores(name, prim) VALUES(?, ?)", p(p, "name"), p(p, "prim"));
            case "update-store.php": return update(c, "stores", p, "name", "prim", "flag_del");
            case "insert-prh-excel.php": return excel(p, c);
            case "list-money-json.php":
                return listing(c, p, "SELECT d.id, d.docdate, d.id_klient_i, a.name name_klient_i, UPPER(a.name) upname_klient_i,"
                    + " d.id_klient_p, b.name name_klient_p, UPPER(b.name) upname_klient_p, d.sum_m, d.prim FROM money d"
                    + " LEFT JOIN klients a ON a.id = d.id_klient_i LEFT JOIN klients b ON b.id = d.id_klient_p", "a.name", "b.name", "d.prim");
            case "insert-money.php":
                return insert(c, "INSERT INTO money(docdate, prim, sum_m, id_klient_i, id_klient_p) VALUES(?, ?, ?, ?, ?)",
                    date(p, "dat"), p(p, "prim"), d(p, "sum_m"), id(p, "klient_i"), id(p, "klient_p"));
            case "update-money.php":
                exec(c, "UPDATE money SET docdate = ?, prim = ?, sum_m = ?, id_klient_i = ?, id_klient_p = ? WHERE id = ?",
                    date(p, "dat"), p(p, "prim"), d(p, "sum_m"), id(p, "klient_i"), id(p, "klient_p"), id(p, "id"));
                return "1";
            case "delete-money.php":
                exec(c, "DELETE FROM money WHERE id = ?", id(p, "id"));
                return "1";
            case "rep-ost-json-v2.php": return repOst(p, c);
        }
        // Document paths: the same shape for prh, nkl and vnk.
        String doc = path.replaceFirst("^[a-z]+-(prh|nkl|vnk)(-.*)?\\.php$", "$1");
        if (doc.equals(path)) return null;
        boolean v = doc.equals("vnk");
        String c1 = v ? "id_stores_i" : "id_klients", c2 = v ? "id_stores_p" : "id_stores";
        switch (path.replace("-" + doc, "-doc")) {
            case "list-doc-json.php":
                return listing(c, p, "SELECT d.id, d.docdate, d." + c1 + ", a.name name" + c1.substring(2) + ", UPPER(a.name) upname" + c1.substring(2)
                    + ", d." + c2 + ", b.name name" + c2.substring(2) + ", UPPER(b.name) upname" + c2.substring(2)
                    + ", t.zsum, t.rsum, d.prim FROM " + doc + " d LEFT JOIN " + (v ? "stores" : "klients") + " a ON a.id = d." + c1
                    + " LEFT JOIN stores b ON b.id = d." + c2 + " LEFT JOIN (SELECT id_z, SUM(kol * zcen) zsum, SUM(kol * rcen) rsum FROM "
                    + doc + "_items GROUP BY id_z) t ON t.id_z = d.id", "a.name", "b.name", "d.prim");
            case "insert-doc.php":
                return insert(c, "INSERT INTO " + doc + "(docdate, prim, " + c1 + ", " + c2 + ") VALUES(?, ?, ?, ?)",
                    date(p, "dat"), p(p, "prim"), id(p, c1), id(p, c2));
            case "update-doc.php":
                exec(c, "UPDATE " + doc + " SET docdate = ?, prim = ?, " + c1 + " = ?, " + c2 + " = ? WHERE id = ?",
                    date(p, "dat"), p(p, "prim"), id(p, c1), id(p, c2), id(p, "id"));
                return "1";
            case "delete-doc.php":
                exec(c, "DELETE FROM " + doc + "_items WHERE id_z = ?", id(p, "id"));
                exec(c, "DELETE FROM " + doc + " WHERE id = ?", id(p, "id"));
                return "1";
            case "list-doc-items-with-ost-json.php": return items(c, doc, "i.id_z = ?", id(p, "id"));
            case "list-doc-items-one-with-ost-json.php": return items(c, doc, "i.id = ?", id(p, "id"));
            case "insert-doc-items.php":
                return insert(c, "INSERT INTO " + doc + "_items(id_z, id_goods, kol, zcen, rcen) VALUES(?, ?, ?, ?, ?)",
                    id(p, "id_z"), id(p, "id_goods"), d(p, "kol"), d(p, "zcen"), d(p, "rcen"));
            case "update-doc-items.php": return updateItem(c, doc, p);
            case "delete-doc-items-one.php": return deleteItem(c, doc, id(p, "id"));
            default: return null;
        }
    }

    // Store a line's goods enter (prh, vnk destination) and leave (nkl, vnk source); null when none.
    static String inStore(String doc) {
        return doc.equals("prh") ? "id_stores" : doc.equals("vnk") ? "id_stores_p" : null;
    }

    static String outStore(String doc) {
        return doc.equals("nkl") ? "id_stores" : doc.equals("vnk") ? "id_stores_i" : null;
    }

    // Line change: no batch of the document's stores may go below zero; prh also changes the price (batch).
    static String updateItem(Connection c, String doc, Map<String, String> p) throws SQLException {
        long line = id(p, "id");
        double kol = d(p, "kol");
        Object[] l = line(c, doc, line);
        if (l == null) return "0";
        double kol0 = ((Number) l[1]).doubleValue(), z0 = ((Number) l[2]).doubleValue();
        double z = doc.equals("prh") ? d(p, "zcen") : z0;
        if (inStore(doc) != null && ost(c, l[0], l[3], z0) - kol0 + (z == z0 ? kol : 0) < -0.0005) return "0";
        if (outStore(doc) != null && ost(c, l[0], l[4], z) + kol0 - kol < -0.0005) return "0";
        if (doc.equals("prh")) {
            exec(c, "UPDATE prh_items SET kol = ?, zcen = ? WHERE id = ?", kol, z, line);
            if (p(p, "compare").equals("1")) exec(c, "UPDATE goods SET zcen = ? WHERE id = ?", z, l[0]);
        } else {
            exec(c, "UPDATE " + doc + "_items SET kol = ?, rcen = ? WHERE id = ?", kol, d(p, "rcen"), line);
        }
        return "1";
    }

    // Line removal: the store the line brought goods into must keep a non-negative batch.
    static String deleteItem(Connection c, String doc, long line) throws SQLException {
        Object[] l = line(c, doc, line);
        if (l == null) return "0";
        if (inStore(doc) != null && ost(c, l[0], l[3], l[2]) - ((Number) l[1]).doubleValue() < -0.0005) return "0";
        exec(c, "DELETE FROM " + doc + "_items WHERE id = ?", line);
        return "1";
    }

    // A line's good, kol, zcen, in-store and out-store (0 when the document has none).
    static Object[] line(Connection c, String doc, long line) throws SQLException {
        String in = inStore(doc), out = outStore(doc);
        return row(c, "SELECT i.id_goods, i.kol, i.zcen, " + (in == null ? "0" : "d." + in) + ", " + (out == null ? "0" : "d." + out)
            + " FROM " + doc + "_items i JOIN " + doc + " d ON d.id = i.id_z WHERE i.id = ?", line);
    }

    // Current stock of one batch.
    static double ost(Connection c, Object good, Object store, Object zcen) throws SQLException {
        Object[] r = row(c, "SELECT SUM(kol_plus - kol_minus + kol_plus_v - kol_minus_v) FROM ledger WHERE id_goods = ? AND id_stores = ? AND zcen = ?",
            good, store, zcen);
        return r == null || r[0] == null ? 0 : ((Number) r[0]).doubleValue();
    }

    // Document lines with the stock of their batch in the document's store (vnk: source kol_*, destination p_kol_*).
    static String items(Connection c, String doc, String where, long id) throws SQLException {
        boolean v = doc.equals("vnk");
        String sql = "SELECT i.id, i.id_z, i.id_goods, g.name, g.pack, i.kol, i.zcen, i.rcen, s.kol_plus, s.kol_minus, s.kol_plus_v, s.kol_minus_v"
            + (v ? ", q.kol_plus p_kol_plus, q.kol_minus p_kol_minus, q.kol_plus_v p_kol_plus_v, q.kol_minus_v p_kol_minus_v" : "")
            + " FROM " + doc + "_items i JOIN " + doc + " d ON d.id = i.id_z LEFT JOIN goods g ON g.id = i.id_goods"
            + " LEFT JOIN (" + BATCHES + ") s ON s.id_goods = i.id_goods AND s.zcen = i.zcen AND s.id_stores = d." + (v ? "id_stores_i" : "id_stores")
            + (v ? " LEFT JOIN (" + BATCHES + ") q ON q.id_goods = i.id_goods AND q.zcen = i.zcen AND q.id_stores = d.id_stores_p" : "")
            + " WHERE " + where + " ORDER BY i.id";
        return rows(c, sql, id);
    }

    // Journal or one record: by `id`, or by period [dat_begin, dat_end) and `find` in the given columns.
    static String listing(Connection c, Map<String, String> p, String sql, String... findCols) throws SQLException {
        List<Object> a = new ArrayList<>();
        if (p.containsKey("id")) {
            sql += " WHERE d.id = ?";
            a.add(id(p, "id"));
        } else {
            sql += " WHERE d.docdate >= ? AND d.docdate < ?";
            a.add(date(p, "dat_begin"));
            a.add(date(p, "dat_end"));
            sql += findClause(p(p, "find"), a, findCols);
            sql += " ORDER BY d.docdate DESC, d.id DESC";
        }
        return rows(c, sql, a.toArray());
    }

    // " AND (find in any column)" for a non-empty find (substring of the upper-cased text).
    static String findClause(String find, List<Object> a, String... cols) {
        if (find.isEmpty()) return "";
        List<String> or = new ArrayList<>();
        for (String col : cols) {
            or.add("LOCATE(?, UPPER(" + col + ")) > 0");
            a.add(find.toUpperCase());
        }
        return " AND (" + String.join(" OR ", or) + ")";
    }

    static String listGoods(Map<String, String> p, Connection c) throws SQLException {
        String sql = "SELECT " + GOOD_COLS + ", g.zcen FROM goods g";
        List<Object> a = new ArrayList<>();
        if (p.containsKey("id")) {
            sql += " WHERE g.id = ?";
            a.add(id(p, "id"));
        } else {
            sql += " WHERE g.flag_del = 0" + findClause(p(p, "find"), a, "g.name", "g.code", "g.barcode") + " ORDER BY UPPER(g.name), g.id";
        }
        return rows(c, sql, a.toArray());
    }

    // Counterparties of one type with their all-time sums (money paid by / to them, purchases from, sales to).
    static String listKlients(Map<String, String> p, Connection c) throws SQLException {
        List<Object> a = new ArrayList<>();
        a.add(id(p, "type_kl"));
        String sql = "SELECT k.id, k.name, UPPER(k.name) upname, k.prim, k.type_kl, k.flag_del,"
            + " (SELECT SUM(sum_m) FROM money WHERE id_klient_i = k.id) m1_sum,"
            + " (SELECT SUM(sum_m) FROM money WHERE id_klient_p = k.id) m2_sum,"
            + " (SELECT SUM(i.kol * i.zcen) FROM prh_items i JOIN prh d ON d.id = i.id_z WHERE d.id_klients = k.id) prh_sum,"
            + " (SELECT SUM(i.kol * i.rcen) FROM nkl_items i JOIN nkl d ON d.id = i.id_z WHERE d.id_klients = k.id) nkl_sum"
            + " FROM klients k WHERE k.flag_del = 0 AND k.type_kl = ?" + findClause(p(p, "upname"), a, "k.name") + " ORDER BY UPPER(k.name), k.id";
        return rows(c, sql, a.toArray());
    }

    static String listStores(Map<String, String> p, Connection c) throws SQLException {
        String sql = "SELECT s.id, s.name, UPPER(s.name) upname, s.prim, s.flag_del FROM stores s";
        List<Object> a = new ArrayList<>();
        if (p.containsKey("id")) {
            sql += " WHERE s.id = ?";
            a.add(id(p, "id"));
        } else {
            sql += " WHERE s.flag_del = 0" + findClause(p(p, "upname"), a, "s.name") + " ORDER BY UPPER(s.name), s.id";
        }
        return rows(c, sql, a.toArray());
    }

    // Current stock rows per (good, batch price) in one store or all (-1); flag_zero=1 also lists zero rows.
    static String repOst(Map<String, String> p, Connection c) throws SQLException {
        List<Object> a = new ArrayList<>();
        String cs = p(p, "code_store");
        boolean one = !cs.isEmpty() && Long.parseLong(cs) != -1;
        String sql = "SELECT " + GOOD_COLS + ", COALESCE(b.zcen, g.zcen) zcen, b.kol_plus, b.kol_minus, b.kol_plus_v, b.kol_minus_v, b.ost ost_kol"
            + " FROM goods g LEFT JOIN (SELECT id_goods, zcen, ROUND(SUM(kol_plus), 3) kol_plus, ROUND(SUM(kol_minus), 3) kol_minus,"
            + " ROUND(SUM(kol_plus_v), 3) kol_plus_v, ROUND(SUM(kol_minus_v), 3) kol_minus_v,"
            + " ROUND(SUM(kol_plus - kol_minus + kol_plus_v - kol_minus_v), 3) ost FROM ledger"
            + (one ? " WHERE id_stores = ?" : "") + " GROUP BY id_goods, zcen) b ON b.id_goods = g.id WHERE "
            + (p(p, "flag_zero").equals("1") ? "(g.flag_del = 0 OR COALESCE(b.ost, 0) <> 0)" : "COALESCE(b.ost, 0) <> 0");
        if (one) a.add(Long.parseLong(cs));
        sql += findClause(p(p, "find"), a, "g.name", "g.code", "g.barcode");
        if (p.containsKey("barcode")) {
            sql += " AND g.barcode = ?";
            a.add(p(p, "barcode"));
        }
        if (p.containsKey("id_goods")) {
            sql += " AND g.id = ?";
            a.add(id(p, "id_goods"));
        }
        return rows(c, sql + " ORDER BY UPPER(g.name), COALESCE(b.zcen, g.zcen), g.id", a.toArray());
    }

    // Excel import: list[i][...] rows become lines of the receipt; unmatched rows (find_id 0) become new goods.
    static String excel(Map<String, String> p, Connection c) throws SQLException {
        long doc = id(p, "id");
        for (int i = 0; p.containsKey("list[" + i + "][name]"); i++) {
            String k = "list[" + i + "]";
            long good = id(p, k + "[find_id]");
            if (good <= 0) {
                good = Long.parseLong(insert(c, "INSERT INTO goods(name, code, barcode, pcen, zcen) VALUES(?, ?, ?, ?, ?)",
                    p(p, k + "[name]"), p(p, k + "[code]"), p(p, k + "[barcode]"), d(p, k + "[pcen]"), d(p, k + "[zcen]")));
            }
            exec(c, "INSERT INTO prh_items(id_z, id_goods, kol, zcen) VALUES(?, ?, ?, ?)", doc, good, d(p, k + "[kol]"), d(p, k + "[zcen]"));
        }
        return "1";
    }

    // Partial update: only the columns present in the request.
    static String update(Connection c, String table, Map<String, String> p, String... cols) throws SQLException {
        List<String> set = new ArrayList<>();
        List<Object> a = new ArrayList<>();
        for (String col : cols) {
            if (!p.containsKey(col)) continue;
            set.add(col + " = ?");
            boolean num = col.equals("pack") || col.equals("pcen") || col.equals("flag_del") || col.equals("type_kl");
            a.add(num ? d(p, col) : p(p, col));
        }
        if (set.isEmpty()) return "1";
        a.add(id(p, "id"));
        exec(c, "UPDATE " + table + " SET " + String.join(", ", set) + " WHERE id = ?", a.toArray());
        return "1";
    }

    // ---- parameters ----

    static String p(Map<String, String> params, String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    static long id(Map<String, String> params, String name) {
        return Long.parseLong(p(params, name));
    }

    static double d(Map<String, String> params, String name) {
        String v = p(params, name);
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    static java.sql.Date date(Map<String, String> params, String name) {
        return java.sql.Date.valueOf(p(params, name));
    }

    // ---- database and JSON ----

    static PreparedStatement prepare(Connection c, String sql, int keys, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, keys);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    static int exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args)) {
            return ps.executeUpdate();
        }
    }

    // Inserts one row and answers its new id as bare digits.
    static String insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.RETURN_GENERATED_KEYS, args)) {
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                return Long.toString(rs.getLong(1));
            }
        }
    }

    // First row as an array of values, null when there is none.
    static Object[] row(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) return null;
            Object[] r = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < r.length; i++) r[i] = rs.getObject(i + 1);
            return r;
        }
    }

    static String text(Connection c, String sql, Object... args) throws SQLException {
        Object[] r = row(c, sql, args);
        return r == null || r[0] == null ? "" : r[0].toString();
    }

    // Query result as a JSON array of flat objects (see the design notes: numbers, dates, no nulls).
    static String rows(Connection c, String sql, Object... args) throws SQLException {
        StringBuilder sb = new StringBuilder("[");
        try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                sb.append(sb.length() > 1 ? ",{" : "{");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (i > 1) sb.append(',');
                    sb.append(q(md.getColumnLabel(i).toLowerCase())).append(':');
                    Object o = rs.getObject(i);
                    switch (md.getColumnType(i)) {
                        case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
                            sb.append(o == null ? 0 : ((Number) o).longValue());
                            break;
                        case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                            sb.append(o == null ? 0 : ((Number) o).doubleValue());
                            break;
                        case Types.DECIMAL: case Types.NUMERIC:
                            BigDecimal bd = (BigDecimal) o;
                            sb.append(bd == null ? "0" : bd.scale() <= 0 ? bd.toBigInteger().toString() : Double.toString(bd.doubleValue()));
                            break;
                        default:
                            sb.append(q(o == null ? "" : o.toString()));
                    }
                }
                sb.append('}');
            }
        }
        return sb.append(']').toString();
    }

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}

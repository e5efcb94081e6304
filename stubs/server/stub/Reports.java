// Server replacement, report paths (server.md §4.9, 46-61, plus rep-nkl-dynam-json.php for the sales
// dynamics report): turnover, purchases/sales by good, purchase/sales dynamics, debts on a date,
// counterparty statement and goods movement card, read from the H2 tables and the ledger view of MwServer.
package stub;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Reports {

    // Answer body (JSON array) for a report path, null for a path that is not a report.
    static String handle(String path, Map<String, String> p, Connection c) throws SQLException {
        switch (path) {
            case "rep-oborot-json.php":        return oborot(p, c);
            case "rep-prh-st-json.php":        return byGood("prh", p, c);
            case "rep-nkl-st-json.php":        return byGood("nkl", p, c);
            case "rep-prh-dynam-json.php":     return dynam("prh", p, c);
            case "rep-nkl-dynam-json.php":     return dynam("nkl", p, c);
            case "rep-dolg-nkl-json.php":      return dolgDoc("nkl", "rcen", p, c);
            case "rep-dolg-prh-json.php":      return dolgDoc("prh", "zcen", p, c);
            case "rep-dolg-moneyi-json.php":   return dolgMoney("id_klient_i", p, c);
            case "rep-dolg-moneyp-json.php":   return dolgMoney("id_klient_p", p, c);
            case "rep-movekl-nkl-json.php":    return moveKlDoc("nkl", "rcen", p, c);
            case "rep-movekl-prh-json.php":    return moveKlDoc("prh", "zcen", p, c);
            case "rep-movekl-moneyi-json.php": return moveKlMoney("id_klient_i", "id_klient_p", p, c);
            case "rep-movekl-moneyp-json.php": return moveKlMoney("id_klient_p", "id_klient_i", p, c);
            case "rep-movegood-1-json.php":    return moveGoodDoc("prh", "kol_prh", "kol_nkl", p, c);
            case "rep-movegood-2-json.php":    return moveGoodDoc("nkl", "kol_nkl", "kol_prh", p, c);
            case "rep-movegood-p-json.php":    return moveGoodVnk("id_stores_p", "id_stores_i", "kol_prh", "kol_nkl", p, c);
            case "rep-movegood-i-json.php":    return moveGoodVnk("id_stores_i", "id_stores_p", "kol_nkl", "kol_prh", p, c);
            default: return null;
        }
    }

    static Date date(Map<String, String> p, String name) {
        return Date.valueOf(MwServer.p(p, name));
    }

    static long id(Map<String, String> p, String name) {
        return Long.parseLong(MwServer.p(p, name));
    }

    // Turnover per good: movements before dat_begin and within [dat_begin, dat_end); one store or all (-1).
    static String oborot(Map<String, String> p, Connection c) throws SQLException {
        Date b = date(p, "dat_begin");
        List<Object> a = new ArrayList<>();
        StringBuilder s = new StringBuilder("SELECT g.id, g.name, g.pack");
        for (String k : new String[]{"plus", "minus", "plus_v", "minus_v"}) {
            s.append(", CAST(SUM(CASE WHEN l.docdate < ? THEN l.kol_").append(k).append(" ELSE 0 END) AS DOUBLE) kol_ost_").append(k);
            s.append(", CAST(SUM(CASE WHEN l.docdate >= ? THEN l.kol_").append(k).append(" ELSE 0 END) AS DOUBLE) kol_").append(k);
            a.add(b);
            a.add(b);
        }
        s.append(" FROM ledger l JOIN goods g ON g.id = l.id_goods WHERE l.docdate < ?");
        a.add(date(p, "dat_end"));
        long store = id(p, "code_store");
        if (store != -1) {
            s.append(" AND l.id_stores = ?");
            a.add(store);
        }
        find(s, a, p);
        s.append(" GROUP BY g.id, g.name, g.pack ORDER BY UPPER(g.name), g.id");
        return MwServer.rows(c, s.toString(), a.toArray());
    }

    // Purchases (prh) or sales (nkl) in [dat_begin, dat_end) per good, optional counterparty and store.
    static String byGood(String doc, Map<String, String> p, Connection c) throws SQLException {
        List<Object> a = new ArrayList<>();
        StringBuilder s = new StringBuilder("SELECT g.id, g.name, g.pack, CAST(SUM(i.kol) AS DOUBLE) kol,"
                + " CAST(SUM(i.kol * i.zcen) AS DOUBLE) zsum, CAST(SUM(i.kol * i.rcen) AS DOUBLE) rsum FROM " + doc + "_items i"
                + " JOIN " + doc + " d ON d.id = i.id_z JOIN goods g ON g.id = i.id_goods");
        docFilter(s, a, p);
        find(s, a, p);
        s.append(" GROUP BY g.id, g.name, g.pack ORDER BY UPPER(g.name), g.id");
        return MwServer.rows(c, s.toString(), a.toArray());
    }

    // Purchase (prh) or sales (nkl) dynamics by day, month (code_detal 1) or ISO week (code_detal 2).
    static String dynam(String doc, Map<String, String> p, Connection c) throws SQLException {
        String detal = MwServer.p(p, "code_detal");
        String key = detal.equals("1") ? "YEAR(d.docdate) * 100 + MONTH(d.docdate)"
                : detal.equals("2") ? "ISO_YEAR(d.docdate) * 100 + ISO_WEEK(d.docdate)"
                : "d.docdate";
        List<Object> a = new ArrayList<>();
        StringBuilder s = new StringBuilder("SELECT MIN(d.docdate) docdate, MIN(d.docdate) min_docdate,"
                + " MAX(d.docdate) max_docdate,"
                + " CAST(MIN(ISO_YEAR(d.docdate) * 100 + ISO_WEEK(d.docdate)) AS VARCHAR) w,"
                + " CAST(MIN(YEAR(d.docdate) * 100 + MONTH(d.docdate)) AS VARCHAR) m,"
                + " CAST(SUM(i.kol) AS DOUBLE) kol, CAST(SUM(i.kol * i.zcen) AS DOUBLE) zsum,"
                + " CAST(SUM(i.kol * i.rcen) AS DOUBLE) rsum"
                + " FROM " + doc + "_items i JOIN " + doc + " d ON d.id = i.id_z");
        docFilter(s, a, p);
        s.append(" GROUP BY ").append(key).append(" ORDER BY MIN(d.docdate)");
        return MwServer.rows(c, s.toString(), a.toArray());
    }

    // Document sums (nkl: kol*rcen, prh: kol*zcen) per counterparty before dat.
    static String dolgDoc(String doc, String cen, Map<String, String> p, Connection c) throws SQLException {
        return MwServer.rows(c, "SELECT k.id id_klient, k.name name_klient, k.type_kl group_kl,"
                + " CAST(SUM(i.kol * i." + cen + ") AS DOUBLE) doc_sum FROM " + doc + " d JOIN " + doc + "_items i ON i.id_z = d.id"
                + " JOIN klients k ON k.id = d.id_klients WHERE d.docdate < ?"
                + " GROUP BY k.id, k.name, k.type_kl ORDER BY k.id", date(p, "dat"));
    }

    // Payment sums per payer (id_klient_i) or payee (id_klient_p) before dat.
    static String dolgMoney(String side, Map<String, String> p, Connection c) throws SQLException {
        return MwServer.rows(c, "SELECT k.id id_klient, k.name name_klient, k.type_kl group_kl,"
                + " CAST(SUM(m.sum_m) AS DOUBLE) doc_sum FROM money m JOIN klients k ON k.id = m." + side
                + " WHERE m.docdate < ? GROUP BY k.id, k.name, k.type_kl ORDER BY k.id", date(p, "dat"));
    }

    // Documents of counterparty code_kl before dat, one row per document with its sum.
    static String moveKlDoc(String doc, String cen, Map<String, String> p, Connection c) throws SQLException {
        return MwServer.rows(c, "SELECT d.id, d.id_klients id_klient, d.docdate sel_docdate, k.name name_klient,"
                + " CAST(COALESCE(SUM(i.kol * i." + cen + "), 0) AS DOUBLE) sel_docsum FROM " + doc + " d"
                + " LEFT JOIN " + doc + "_items i ON i.id_z = d.id LEFT JOIN klients k ON k.id = d.id_klients"
                + " WHERE d.id_klients = ? AND d.docdate < ?"
                + " GROUP BY d.id, d.id_klients, d.docdate, k.name ORDER BY d.docdate, d.id",
                id(p, "code_kl"), date(p, "dat"));
    }

    // Payments of counterparty code_kl on one side before dat; name_klient is the other party.
    static String moveKlMoney(String side, String other, Map<String, String> p, Connection c) throws SQLException {
        return MwServer.rows(c, "SELECT m.id, m." + other + " id_klient, m.docdate sel_docdate, k.name name_klient,"
                + " m.sum_m sel_docsum FROM money m LEFT JOIN klients k ON k.id = m." + other
                + " WHERE m." + side + " = ? AND m.docdate < ? ORDER BY m.docdate, m.id",
                id(p, "code_kl"), date(p, "dat"));
    }

    // Lines of good id_goods in prh or nkl before dat, one store or all (-1).
    static String moveGoodDoc(String doc, String kol, String zero, Map<String, String> p, Connection c) throws SQLException {
        List<Object> a = new ArrayList<>();
        StringBuilder s = new StringBuilder("SELECT i.id, d.id doc_id, d.id_klients, d.docdate, k.name name_klients,"
                + " i.kol " + kol + ", CAST(0 AS DOUBLE) " + zero + " FROM " + doc + "_items i"
                + " JOIN " + doc + " d ON d.id = i.id_z LEFT JOIN klients k ON k.id = d.id_klients"
                + " WHERE i.id_goods = ? AND d.docdate < ?");
        a.add(id(p, "id_goods"));
        a.add(date(p, "dat"));
        long store = id(p, "code_store");
        if (store != -1) {
            s.append(" AND d.id_stores = ?");
            a.add(store);
        }
        s.append(" ORDER BY d.docdate, i.id");
        return MwServer.rows(c, s.toString(), a.toArray());
    }

    // Transfer lines of good id_goods into (-p) or out of (-i) store code_store before dat;
    // the counterparty columns carry the other store.
    static String moveGoodVnk(String store, String other, String kol, String zero, Map<String, String> p, Connection c) throws SQLException {
        return MwServer.rows(c, "SELECT i.id, d.id doc_id, d." + other + " id_klients, d.docdate, s.name name_klients,"
                + " i.kol " + kol + ", CAST(0 AS DOUBLE) " + zero + " FROM vnk_items i"
                + " JOIN vnk d ON d.id = i.id_z LEFT JOIN stores s ON s.id = d." + other
                + " WHERE i.id_goods = ? AND d.docdate < ? AND d." + store + " = ? ORDER BY d.docdate, i.id",
                id(p, "id_goods"), date(p, "dat"), id(p, "code_store"));
    }

    // Period, counterparty (code_kl, 0 = all) and store (code_store, -1 = all) filter of a prh/nkl header d.
    static void docFilter(StringBuilder s, List<Object> a, Map<String, String> p) {
        s.append(" WHERE d.docdate >= ? AND d.docdate < ?");
        a.add(date(p, "dat_begin"));
        a.add(date(p, "dat_end"));
        long kl = id(p, "code_kl");
        if (kl != 0) {
            s.append(" AND d.id_klients = ?");
            a.add(kl);
        }
        long store = id(p, "code_store");
        if (store != -1) {
            s.append(" AND d.id_stores = ?");
            a.add(store);
        }
    }

    // Substring filter on the upper-cased good name g.name.
    static void find(StringBuilder s, List<Object> a, Map<String, String> p) {
        String f = MwServer.p(p, "find");
        if (!f.isEmpty()) {
            s.append(" AND LOCATE(?, UPPER(g.name)) > 0");
            a.add(f.toUpperCase());
        }
    }
}

// Stand-in for the backend's API (login/*, member/*, index/*): the users, sessions, folders, mistakes,
// labels, search history and print records, kept in memory; every value arrives decrypted.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Api {
    static final List<String> GRADES = Arrays.asList("一年级（上）", "一年级（下）", "二年级（上）", "二年级（下）",
            "三年级（上）", "三年级（下）", "四年级（上）", "四年级（下）", "五年级（上）", "五年级（下）", "六年级（上）", "六年级（下）",
            "初一（上）", "初一（下）", "初二（上）", "初二（下）", "初三（上）", "初三（下）",
            "高一（上）", "高一（下）", "高二（上）", "高二（下）", "高三（上）", "高三（下）");
    static final String[] SUBJECTS = {"语文", "数学", "英语", "物理", "化学", "地理", "历史", "生物", "政治"};

    static class User {
        int id, gradeId;
        String phone, name, relation, grade, city;
    }

    static class Folder {
        int id, userId, subjectId, gradeId;
        String title;
    }

    static class Mistake {
        int id, userId, folderId, subjectId, gradeId, doCorrect, doError;
        String denoiseImg, cutImg, supplementImg, answerImg = "", remark = "", createTime;
        List<String> labels = new ArrayList<>();
    }

    static class Label {
        int id, userId, type; // userId 0: common to all
        String name;
    }

    static class Search {
        int id, userId;
        String img, createTime;
    }

    static class Print {
        int id, userId, subjectId;
        String createTime, qrUrl;
        List<Row> rows = new ArrayList<>();
    }

    static class Row {
        int id, mistakeId, status; // 0 unmarked, 1 right, 2 wrong
    }

    final Map<String, String> codes = new ConcurrentHashMap<>();
    private final StubServer server;
    private final Bank bank;
    private final Random random = new Random();
    private int nextId = 1;
    private final Map<String, Integer> sessions = new LinkedHashMap<>(); // cookie -> user id, 0 before register
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Folder> folders = new LinkedHashMap<>();
    private final Map<Integer, Mistake> mistakes = new LinkedHashMap<>();
    private final Map<Integer, Label> labels = new LinkedHashMap<>();
    private final Map<Integer, Search> searches = new LinkedHashMap<>();
    private final Map<Integer, Print> prints = new LinkedHashMap<>();

    Api(StubServer server) {
        this.server = server;
        this.bank = new Bank(server);
        String[][] common = {{"1", "容易"}, {"1", "一般"}, {"1", "较难"}, {"2", "未掌握"}, {"2", "已掌握"},
                {"3", "概念模糊"}, {"3", "思路错误"}, {"3", "运算错误"}, {"3", "粗心大意"}};
        for (String[] c : common) {
            addLabel(0, Integer.parseInt(c[0]), c[1]);
        }
    }

    static JSONObject refused() {
        JSONObject o = new JSONObject();
        o.put("code", "100");
        return o;
    }

    private static JSONObject ok(String key, Object value) {
        JSONObject o = new JSONObject();
        o.put("code", "200");
        if (key != null) o.put(key, value);
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String cookieValue(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            if (part.trim().startsWith("session=")) return part.trim();
        }
        return null;
    }

    synchronized String newSession() {
        String cookie = "session=" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(cookie, 0);
        return cookie;
    }

    /** Answers one POST to a path like "index/newFolder"; null when there is no such endpoint. */
    synchronized JSONObject call(String name, String cookieHeader, Map<String, String> p, byte[] upload) {
        String cookie = cookieValue(cookieHeader);
        switch (name) {
            case "login/sendCode": {
                String phone = p.getOrDefault("phone", "");
                if (!phone.matches("\\d{11}")) return refused();
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(phone, code);
                // The code is only printed to the server's output and kept in codes, not sent to
                // the phone, so a test reads it from there.
                System.out.println("SMS code for " + phone + ": " + code);
                return ok(null, null);
            }
            case "login/checkCode": {
                String code = codes.get(p.getOrDefault("phone", ""));
                return code != null && code.equals(p.get("code")) ? ok(null, null) : refused();
            }
            case "login/register":
                return cookie != null && sessions.containsKey(cookie) ? register(cookie, p) : refused();
        }
        Integer userId = cookie == null ? null : sessions.get(cookie);
        User user = userId == null ? null : users.get(userId);
        if (user == null) return name.startsWith("index/") || name.startsWith("member/") ? refused() : null;
        switch (name) {
            case "member/updateUserInfo": return updateUserInfo(user, p);
            case "index/userSubject": return userSubject(user, num(p.getOrDefault("grade_id", "")));
            case "index/checkFolder":
                return open(num(p.getOrDefault("subject_id", "")), num(p.getOrDefault("grade_id", ""))) ? ok(null, null) : refused();
            case "index/getSubjectFolder": case "index/getSubjectFolder2": return subjectFolders(user, p, name.endsWith("2"));
            case "index/newFolder": return newFolder(user, p);
            case "index/uploadImage": case "index/uploadImage2": return uploadImage(p.get("image"), upload);
            case "index/uploadError": return uploadError(user, p);
            case "index/getErrorList": case "index/getAllErrorList": return errorList(user, p, name.endsWith("getAllErrorList"));
            case "index/getFolderAndCount": {
                Folder f = folders.get(num(p.getOrDefault("folder_id", "")));
                if (f == null || f.userId != user.id) return refused();
                JSONObject d = new JSONObject();
                d.put("title", f.title);
                d.put("count", mistakesOf(user, f.id, f.subjectId, f.gradeId).size());
                return ok("data", d);
            }
            case "index/updateError": return updateError(user, p);
            case "index/getErrorDetail": return errorDetail(user, num(p.getOrDefault("error_id", "")));
            case "index/insertLabelReason": return insertLabel(user, num(p.getOrDefault("type", "")), p.getOrDefault("name", "").trim());
            case "index/updateLabelName": return updateLabel(user, p);
            case "index/updateErrorContent": return updateErrorContent(user, p);
            case "index/referenceAnswer": case "index/referenceAnswer2": return referenceAnswer(user, p.getOrDefault("imgUrl", ""), name.endsWith("referenceAnswer"));
            case "index/getSearchHis": {
                JSONArray a = new JSONArray();
                for (Search s : searches.values()) {
                    if (s.userId != user.id) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", s.id);
                    o.put("img", s.img);
                    o.put("createTime", s.createTime);
                    a.add(0, o);
                }
                return ok("data", a);
            }
            case "index/delAllSearchHis": {
                String id = p.getOrDefault("id", "");
                if (!id.isEmpty() && (searches.get(num(id)) == null || searches.get(num(id)).userId != user.id)) return refused();
                searches.values().removeIf(s -> s.userId == user.id && (id.isEmpty() || s.id == num(id)));
                return ok(null, null);
            }
            case "index/addPringRecord": return addPrint(user, p);
            case "index/getPrintHis": return printHistory(user);
            case "index/delAllPrintRecord": {
                String id = p.getOrDefault("id", "");
                if (!id.isEmpty() && (prints.get(num(id)) == null || prints.get(num(id)).userId != user.id)) return refused();
                prints.values().removeIf(r -> r.userId == user.id && (id.isEmpty() || r.id == num(id)));
                return ok(null, null);
            }
            case "index/getPrintDetail": return printDetail(user, num(p.getOrDefault("print_id", "")));
            case "index/checkError": return checkError(user, p.getOrDefault("list", ""));
            case "index/createWordFile": return createWordFile(user, num(p.getOrDefault("print_id", "")), p.getOrDefault("user_name", ""));
            default: return null;
        }
    }

    private static boolean open(int subjectId, int gradeId) {
        return gradeId >= 1 && gradeId <= 24 && subjectId >= 1 && subjectId <= (gradeId < 13 ? 3 : 9);
    }

    private static JSONObject json(User u) {
        JSONObject o = new JSONObject();
        o.put("name", u.name);
        o.put("phone", u.phone);
        o.put("relation", u.relation);
        o.put("grade", u.grade);
        o.put("gradeId", u.gradeId);
        o.put("city", u.city);
        return o;
    }

    private JSONObject register(String cookie, Map<String, String> p) {
        String phone = p.getOrDefault("phone", "");
        User user = null;
        for (User u : users.values()) {
            if (u.phone.equals(phone)) user = u;
        }
        if (user == null) {
            String name = p.getOrDefault("name", "").trim();
            int gradeId = GRADES.indexOf(p.getOrDefault("grade", "")) + 1;
            if (!phone.matches("\\d{11}") || name.isEmpty() || gradeId == 0) return refused();
            user = new User();
            user.id = nextId++;
            user.phone = phone;
            user.name = name;
            user.relation = p.getOrDefault("relation", "");
            user.grade = GRADES.get(gradeId - 1);
            user.gradeId = gradeId;
            user.city = p.getOrDefault("city", "");
            users.put(user.id, user);
        }
        sessions.put(cookie, user.id);
        return ok("data", json(user));
    }

    private JSONObject updateUserInfo(User user, Map<String, String> p) {
        String content = p.getOrDefault("content", "").trim();
        switch (p.getOrDefault("type", "")) {
            case "1":
                if (content.isEmpty()) return refused();
                user.name = content;
                break;
            case "2":
                int gradeId = GRADES.indexOf(content) + 1;
                if (gradeId == 0) return refused();
                user.grade = content;
                user.gradeId = gradeId;
                break;
            case "3":
                if (content.isEmpty()) return refused();
                user.city = content;
                break;
            default:
                return refused();
        }
        return ok("data", json(user));
    }

    private List<Mistake> mistakesOf(User user, int folderId, int subjectId, int gradeId) {
        List<Mistake> list = new ArrayList<>();
        for (Mistake m : mistakes.values()) {
            if (m.userId == user.id && (folderId == 0 ? m.subjectId == subjectId && m.gradeId == gradeId : m.folderId == folderId)) {
                list.add(0, m);
            }
        }
        return list;
    }

    private JSONObject userSubject(User user, int gradeId) {
        if (!open(1, gradeId)) return refused();
        long prints = this.prints.values().stream().filter(r -> r.userId == user.id).count();
        JSONArray a = new JSONArray();
        for (int s = 1; open(s, gradeId) && s <= 9; s++) {
            JSONObject o = new JSONObject();
            o.put("id", s);
            o.put("subject", SUBJECTS[s - 1]);
            o.put("num", mistakesOf(user, 0, s, gradeId).size());
            o.put("count", prints);
            a.add(o);
        }
        return ok("data", a);
    }

    private JSONObject subjectFolders(User user, Map<String, String> p, boolean titlesOnly) {
        int subjectId = num(p.getOrDefault("subject_id", "")), gradeId = num(p.getOrDefault("grade_id", ""));
        if (!open(subjectId, gradeId)) return refused();
        JSONArray a = new JSONArray();
        for (Folder f : folders.values()) {
            if (f.userId != user.id || f.subjectId != subjectId || f.gradeId != gradeId) continue;
            JSONObject o = new JSONObject();
            o.put("id", f.id);
            o.put("title", f.title);
            if (!titlesOnly) o.put("error_num", mistakesOf(user, f.id, 0, 0).size());
            a.add(o);
        }
        JSONObject answer = ok("data", a);
        if (!titlesOnly) answer.put("error_count", mistakesOf(user, 0, subjectId, gradeId).size());
        return answer;
    }

    private JSONObject newFolder(User user, Map<String, String> p) {
        Folder f = new Folder();
        f.subjectId = num(p.getOrDefault("subject_id", ""));
        f.gradeId = num(p.getOrDefault("grade_id", ""));
        f.title = p.getOrDefault("title", "").trim();
        if (f.title.isEmpty() || !open(f.subjectId, f.gradeId)) return refused();
        f.id = nextId++;
        f.userId = user.id;
        folders.put(f.id, f);
        return ok(null, null);
    }

    private JSONObject uploadImage(String image, byte[] upload) {
        byte[] data = upload;
        if (data == null || data.length == 0) {
            try {
                data = Base64.getMimeDecoder().decode(image == null ? "" : image);
            } catch (IllegalArgumentException e) {
                return refused();
            }
        }
        if (data.length == 0) return refused();
        return ok("url", server.putFile(UUID.randomUUID().toString().replace("-", "") + ".jpg", data));
    }

    private JSONObject uploadError(User user, Map<String, String> p) {
        Folder f = folders.get(num(p.getOrDefault("folder_id", "")));
        if (f == null || f.userId != user.id) return refused();
        Mistake m = new Mistake();
        m.id = nextId++;
        m.userId = user.id;
        m.folderId = f.id;
        m.subjectId = f.subjectId;
        m.gradeId = f.gradeId;
        m.denoiseImg = p.getOrDefault("denoise_img", "");
        m.cutImg = p.getOrDefault("cut_img", "");
        m.supplementImg = p.getOrDefault("supplement_img", "");
        m.createTime = now();
        mistakes.put(m.id, m);
        JSONObject d = new JSONObject();
        d.put("errorId", m.id);
        return ok("data", d);
    }

    private JSONObject errorList(User user, Map<String, String> p, boolean all) {
        int folderId = all ? 0 : num(p.getOrDefault("folder_id", ""));
        Folder folder = folders.get(folderId);
        if (!all && (folder == null || folder.userId != user.id)) return refused();
        List<Mistake> list = mistakesOf(user, folderId, num(p.getOrDefault("subject_id", "")), num(p.getOrDefault("grade_id", "")));
        JSONArray a = new JSONArray();
        for (Mistake m : list) {
            JSONObject o = new JSONObject();
            o.put("id", m.id);
            o.put("subject", SUBJECTS[m.subjectId - 1]);
            o.put("folder", folders.get(m.folderId).title);
            o.put("folderId", m.folderId);
            o.put("denoiseImg", m.denoiseImg);
            o.put("createTime", m.createTime);
            o.put("doCorrect", m.doCorrect);
            o.put("doError", m.doError);
            o.put("labels", String.join(",", m.labels));
            o.put("errorNum", list.size());
            a.add(o);
        }
        return ok("data", a);
    }

    private JSONObject updateError(User user, Map<String, String> p) {
        Mistake m = mistakes.get(num(p.getOrDefault("id", "")));
        if (m == null || m.userId != user.id) return refused();
        if ("1".equals(p.get("type"))) {
            Folder target = folders.get(num(p.getOrDefault("target_id", "")));
            if (target == null || target.userId != user.id || target.subjectId != m.subjectId) return refused();
            m.folderId = target.id;
            m.gradeId = target.gradeId;
        } else if ("2".equals(p.get("type"))) {
            mistakes.remove(m.id);
        } else {
            return refused();
        }
        return ok(null, null);
    }

    private JSONObject errorDetail(User user, int id) {
        Mistake m = mistakes.get(id);
        if (m == null || m.userId != user.id) return refused();
        JSONObject d = new JSONObject();
        d.put("subject", SUBJECTS[m.subjectId - 1]);
        d.put("subjectId", m.subjectId);
        d.put("folderId", m.folderId);
        JSONArray common = new JSONArray(), own = new JSONArray();
        for (Label l : labels.values()) {
            if (l.userId != 0 && l.userId != user.id) continue;
            JSONObject o = new JSONObject();
            o.put("id", l.id);
            o.put("name", l.name);
            o.put("type", l.type);
            (l.userId == 0 ? common : own).add(o);
        }
        d.put("labelCommon", common);
        d.put("labelPerson", own);
        d.put("doCorrect", m.doCorrect);
        d.put("doError", m.doError);
        d.put("labels", m.labels.isEmpty() ? null : String.join(",", m.labels));
        d.put("denoiseImg", m.denoiseImg);
        d.put("cutImg", m.cutImg);
        d.put("answerImg", m.answerImg);
        d.put("supplementImg", m.supplementImg);
        d.put("remark", m.remark);
        return ok("data", d);
    }

    private Label addLabel(int userId, int type, String name) {
        Label l = new Label();
        l.id = nextId++;
        l.userId = userId;
        l.type = type;
        l.name = name;
        labels.put(l.id, l);
        return l;
    }

    private boolean labelTaken(User user, String name) {
        for (Label l : labels.values()) {
            if ((l.userId == 0 || l.userId == user.id) && l.name.equals(name)) return true;
        }
        return false;
    }

    private JSONObject insertLabel(User user, int type, String name) {
        if ((type != 3 && type != 4) || name.isEmpty() || name.contains(",") || labelTaken(user, name)) return refused();
        addLabel(user.id, type, name);
        return ok(null, null);
    }

    private JSONObject updateLabel(User user, Map<String, String> p) {
        Label l = labels.get(num(p.getOrDefault("id", "")));
        if (l == null || l.userId != user.id) return refused();
        String name = p.getOrDefault("name", "").trim();
        if ("1".equals(p.get("type"))) {
            if (name.isEmpty() || name.contains(",") || (!name.equals(l.name) && labelTaken(user, name))) return refused();
        } else if (!"2".equals(p.get("type"))) {
            return refused();
        }
        for (Mistake m : mistakes.values()) {
            if (m.userId == user.id && m.labels.remove(l.name) && "1".equals(p.get("type"))) m.labels.add(name);
        }
        if ("1".equals(p.get("type"))) {
            l.name = name;
        } else {
            labels.remove(l.id);
        }
        return ok(null, null);
    }

    private JSONObject updateErrorContent(User user, Map<String, String> p) {
        Mistake m = mistakes.get(num(p.getOrDefault("error_id", "")));
        if (m == null || m.userId != user.id) return refused();
        m.denoiseImg = p.getOrDefault("denoise_img", m.denoiseImg);
        m.supplementImg = p.getOrDefault("supplement_img", m.supplementImg);
        m.cutImg = p.getOrDefault("cut_img", m.cutImg);
        m.answerImg = p.getOrDefault("answer_img", m.answerImg);
        m.remark = p.getOrDefault("remark", m.remark);
        m.labels = new ArrayList<>();
        for (String l : p.getOrDefault("label", "").split(",")) {
            if (!l.trim().isEmpty() && !m.labels.contains(l.trim())) m.labels.add(l.trim());
        }
        return ok(null, null);
    }

    private JSONObject referenceAnswer(User user, String imgUrl, boolean record) {
        if (imgUrl.isEmpty()) return refused();
        JSONObject d = bank.find(server.file(imgUrl));
        if (record) {
            Search s = new Search();
            s.id = nextId++;
            s.userId = user.id;
            s.img = imgUrl;
            s.createTime = now();
            searches.put(s.id, s);
        }
        return ok("data", d);
    }

    private JSONObject addPrint(User user, Map<String, String> p) {
        Print r = new Print();
        r.subjectId = num(p.getOrDefault("subject_id", ""));
        if (r.subjectId < 1 || r.subjectId > 9) return refused();
        for (String id : p.getOrDefault("ids", "").split(",")) {
            Mistake m = mistakes.get(num(id));
            if (m == null || m.userId != user.id) return refused();
            Row row = new Row();
            row.id = nextId++;
            row.mistakeId = m.id;
            r.rows.add(row);
        }
        r.id = nextId++;
        r.userId = user.id;
        r.createTime = now();
        r.qrUrl = server.putFile("qr" + r.id + ".png", Sheets.qrPng("errornote-print:" + r.id));
        prints.put(r.id, r);
        return ok("print_id", r.id);
    }

    private JSONObject printHistory(User user) {
        JSONArray a = new JSONArray();
        for (Print r : prints.values()) {
            if (r.userId != user.id) continue;
            JSONObject o = new JSONObject();
            o.put("id", r.id);
            o.put("subject", SUBJECTS[r.subjectId - 1]);
            o.put("createTime", r.createTime);
            o.put("count", r.rows.size());
            o.put("status", r.rows.stream().anyMatch(row -> row.status != 0) ? 1 : 0);
            a.add(0, o);
        }
        return ok("data", a);
    }

    private JSONObject printDetail(User user, int id) {
        Print r = prints.get(id);
        if (r == null || r.userId != user.id) return refused();
        JSONArray a = new JSONArray();
        for (Row row : r.rows) {
            Mistake m = mistakes.get(row.mistakeId); // a deleted mistake leaves an empty row
            JSONObject o = new JSONObject();
            o.put("id", row.id);
            o.put("status", row.status);
            o.put("denoiseImg", m == null ? "" : m.denoiseImg);
            o.put("cutImg", m == null ? "" : m.cutImg);
            o.put("answerImg", m == null ? "" : m.answerImg);
            o.put("supplementImg", m == null ? "" : m.supplementImg);
            o.put("qrUrl", r.qrUrl);
            o.put("createTime", r.createTime);
            a.add(o);
        }
        return ok("data", a);
    }

    private JSONObject checkError(User user, String list) {
        JSONArray marks;
        try {
            marks = JSON.parseArray(list);
        } catch (RuntimeException e) {
            return refused();
        }
        if (marks == null || marks.isEmpty()) return refused();
        Map<Row, Integer> changes = new LinkedHashMap<>();
        for (int i = 0; i < marks.size(); i++) {
            JSONObject mark = marks.getJSONObject(i);
            Row row = rowOf(user, mark.getIntValue("id"));
            int type = mark.getIntValue("type");
            if (row == null || (type != 1 && type != 2)) return refused();
            changes.put(row, type);
        }
        for (Map.Entry<Row, Integer> e : changes.entrySet()) {
            Row row = e.getKey();
            Mistake m = mistakes.get(row.mistakeId);
            if (m != null && row.status != e.getValue()) {
                if (row.status == 1) m.doCorrect--;
                if (row.status == 2) m.doError--;
                if (e.getValue() == 1) m.doCorrect++; else m.doError++;
            }
            row.status = e.getValue();
        }
        return ok(null, null);
    }

    private Row rowOf(User user, int rowId) {
        for (Print r : prints.values()) {
            if (r.userId != user.id) continue;
            for (Row row : r.rows) {
                if (row.id == rowId) return row;
            }
        }
        return null;
    }

    private JSONObject createWordFile(User user, int printId, String userName) {
        Print r = prints.get(printId);
        if (r == null || r.userId != user.id) return refused();
        List<byte[]> pictures = new ArrayList<>();
        for (Row row : r.rows) {
            Mistake m = mistakes.get(row.mistakeId);
            if (m == null) continue;
            for (String url : new String[]{m.denoiseImg, m.supplementImg}) {
                byte[] data = server.file(url);
                if (data != null) pictures.add(data);
            }
        }
        String title = SUBJECTS[r.subjectId - 1] + "错题复习卷（" + r.createTime + "）";
        byte[] doc = Sheets.docx(title, userName.isEmpty() ? user.name : userName, server.file(r.qrUrl), pictures);
        return ok("url", server.putFile("sheet" + r.id + ".docx", doc));
    }
}

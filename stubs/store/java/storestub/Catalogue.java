// Stand-in for the store server that cannot be had here: the catalogue it serves, read from catalogue.txt.
package storestub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/** The store's categories, authors, books with their chapters, and banners. */
public final class Catalogue {

    static final class Category { long id; String name; }

    static final class Author { long id; String fullname, genres, country, email, web, twitter, facebook, bio; }

    static final class Book {
        String id, title, flags, price, date, language, description;
        Author author;
        long categoryId;
        int sales;
        final List<Chapter> chapters = new ArrayList<>();
        boolean free() { return price.isEmpty(); }
        boolean audio() { return chapters.stream().anyMatch(c -> c.seconds > 0); }
        boolean text() { return chapters.stream().anyMatch(c -> c.pages > 0); }
    }

    static final class Chapter {
        Book book;
        int position, seconds, pages;
        String id() { return book.id + "-" + position; }
        String title() { return "Capítulo " + position; }
    }

    static final class Banner { long id; String section, link, text; int background, textColor; }

    static final Catalogue INSTANCE = load();

    final List<Category> categories = new ArrayList<>();
    final List<Author> authors = new ArrayList<>();
    final List<Book> books = new ArrayList<>();
    final List<Banner> banners = new ArrayList<>();

    /** Paid books and their prices (repositoryId -> price such as "1,99 €"), in catalogue order. */
    public static Map<String, String> paidPrices() {
        Map<String, String> prices = new LinkedHashMap<>();
        for (Book b : INSTANCE.books) {
            if (!b.free()) prices.put(b.id, b.price);
        }
        return prices;
    }

    private static Catalogue load() {
        Catalogue c = new Catalogue();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Catalogue.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "C": {
                        Category cat = new Category();
                        cat.id = Long.parseLong(f[1]);
                        cat.name = f[2];
                        c.categories.add(cat);
                        break;
                    }
                    case "A": {
                        Author a = new Author();
                        a.id = Long.parseLong(f[1]);
                        a.fullname = f[2]; a.genres = f[3]; a.country = f[4]; a.email = f[5];
                        a.web = f[6]; a.twitter = f[7]; a.facebook = f[8]; a.bio = f[9];
                        c.authors.add(a);
                        break;
                    }
                    case "B": {
                        Book b = new Book();
                        b.id = f[1]; b.title = f[2]; b.author = c.author(Long.parseLong(f[3]));
                        b.categoryId = Long.parseLong(f[4]); b.flags = f[5]; b.price = f[6]; b.date = f[7];
                        b.sales = Integer.parseInt(f[8]); b.language = f[9]; b.description = f[11];
                        for (String spec : f[10].split(",")) {
                            Chapter ch = new Chapter();
                            ch.book = b;
                            ch.position = b.chapters.size() + 1;
                            ch.seconds = Integer.parseInt(spec.split("/")[0]);
                            ch.pages = Integer.parseInt(spec.split("/")[1]);
                            b.chapters.add(ch);
                        }
                        c.books.add(b);
                        break;
                    }
                    case "N": {
                        Banner n = new Banner();
                        n.id = Long.parseLong(f[1]); n.section = f[2]; n.link = f[3]; n.text = f[4];
                        n.background = (int) Long.parseLong("FF" + f[5].substring(1), 16);
                        n.textColor = (int) Long.parseLong("FF" + f[6].substring(1), 16);
                        c.banners.add(n);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return c;
    }

    Author author(long id) {
        return authors.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    Book book(String id) {
        return books.stream().filter(b -> b.id.equals(id)).findFirst().orElse(null);
    }

    Chapter chapter(String chapterId) {
        return books.stream().flatMap(b -> b.chapters.stream())
                .filter(c -> c.id().equals(chapterId)).findFirst().orElse(null);
    }

    /** featured: marked books in catalogue order; recent: newest first; popular: best sold first. */
    List<Book> list(String name) {
        switch (name) {
            case "featured":
                return where(b -> b.flags.contains("f"));
            case "recent":
                return sorted(books, Comparator.comparing((Book b) -> b.date).reversed());
            case "popular":
                return sorted(books, BY_SALES);
            default:
                return books;
        }
    }

    static final Comparator<Book> BY_SALES = Comparator.comparingInt((Book b) -> -b.sales);

    List<Book> where(java.util.function.Predicate<Book> p) {
        return books.stream().filter(p).collect(Collectors.toList());
    }

    static List<Book> sorted(List<Book> list, Comparator<Book> order) {
        return list.stream().sorted(order).collect(Collectors.toList());
    }

    /** Other books by the same author, then other books of the same category. */
    List<Book> related(Book book) {
        List<Book> out = sorted(where(b -> b != book && b.author == book.author), BY_SALES);
        for (Book b : sorted(where(b -> b != book && b.categoryId == book.categoryId), BY_SALES)) {
            if (!out.contains(b)) out.add(b);
        }
        return out;
    }

    /** Books of the same category and the same kind (audio or not). */
    List<Book> similar(Book book) {
        return sorted(where(b -> b != book && b.categoryId == book.categoryId && b.audio() == book.audio()), BY_SALES);
    }

    /** Title or author containing the query, ignoring case and accents. */
    List<Book> search(String query) {
        String q = fold(query);
        return where(b -> !q.isEmpty() && (fold(b.title).contains(q) || fold(b.author.fullname).contains(q)));
    }

    static String fold(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static Map<String, Object> fields(Book b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("repositoryId", b.id);
        m.put("title", b.title);
        m.put("author", b.author.fullname);
        m.put("description", b.description);
        m.put("iconUrl", "store/image/book/" + b.id);
        m.put("isAudio", b.audio());
        m.put("isFree", b.free());
        m.put("isNewIcon", b.flags.contains("n"));
        m.put("isPromoIcon", b.flags.contains("p"));
        m.put("textType", b.text() ? "plain" : "none");
        m.put("language", b.language);
        m.put("isPublished", true);
        m.put("customIcon", b.flags.contains("p") ? "store/image/custom/" + b.id : null);
        return m;
    }

    /** Duration in milliseconds. */
    static Map<String, Object> fields(Chapter c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("chapterId", c.id());
        m.put("position", c.position);
        m.put("title", c.title());
        m.put("subtitle", c.book.title);
        m.put("author", c.book.author.fullname);
        m.put("summary", c.title() + " de «" + c.book.title + "».");
        m.put("iconUrl", "store/image/" + c.book.id + "/chapters/" + c.id() + "/thumbnail");
        m.put("isAudio", c.seconds > 0);
        m.put("isText", c.pages > 0);
        m.put("isPdf", false);
        m.put("isAlwaysRead", false);
        m.put("duration", c.seconds * 1000);
        m.put("pages", c.pages);
        return m;
    }

    static Map<String, Object> fields(Author a, boolean withBio) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a.id);
        m.put("fullname", a.fullname);
        m.put("genres", a.genres);
        m.put("country", a.country);
        m.put("iconUrl", "store/image/author/" + a.id);
        m.put("email", empty(a.email));
        m.put("web", empty(a.web));
        m.put("twitter", empty(a.twitter));
        m.put("facebook", empty(a.facebook));
        m.put("bio", withBio ? a.bio : null);
        return m;
    }

    static Map<String, Object> fields(Category c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        m.put("iconUrl", "store/image/category/" + c.id);
        return m;
    }

    private static String empty(String s) {
        return s.isEmpty() ? null : s;
    }

    /** Audio: ten pseudo-random bytes a second, seeded by the chapter id. */
    static byte[] audio(Chapter c) {
        byte[] data = new byte[c.seconds * 10];
        new Random(c.id().hashCode()).nextBytes(data);
        return data;
    }

    /** Text: the chapter's pages, eight numbered lines each. */
    static byte[] text(Chapter c) {
        StringBuilder sb = new StringBuilder(c.book.title).append('\n').append(c.title()).append('\n');
        for (int page = 1; page <= c.pages; page++) {
            sb.append("\n- ").append(page).append(" -\n");
            for (int line = 1; line <= 8; line++) {
                sb.append(c.book.description).append(" (").append(page).append('.').append(line).append(")\n");
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}

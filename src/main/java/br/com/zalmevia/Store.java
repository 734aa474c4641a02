/*
 * Keeps a single-register shop's data in one SQLite database and builds or upgrades its schema to
 * version 4: users, settings, products, cash shifts, sales, full sale reversals, bills and
 * reminders. Public methods validate input with require, which throws IllegalArgumentException
 * carrying a user-facing message, then write through getWritableDatabase. checkout, reverseSale,
 * closeShift, settings and the reminder and bill methods group their steps in a transaction that
 * commits only if every step passed. Selling and reversing both need the one open shift from
 * openShift(), and reports combine sales and reversals by their own creation times. Query results
 * come back as Row maps of column name to text.
 */
package br.com.zalmevia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** SQLite data layer. A shop has one PDV. */
public final class Store extends SQLiteOpenHelper {
    /**
     * Holds one result row as column name to text, as filled by rows(); SQL NULL arrives as "" so
     * s() and n() cannot tell NULL from empty.
     */
    public static final class Row extends HashMap<String, String> {
        /**
         * Missing keys read as "" instead of null.
         */
        public String s(String key){ String v=get(key); return v==null?"":v; }
        /**
         * Empty text reads as 0, so an unset scheduled_at gives 0; non-integer text such as "3.5"
         * makes Long.parseLong throw NumberFormatException.
         */
        public long n(String key){ String v=s(key); return v.isEmpty()?0:Long.parseLong(v); }
    }

    /**
     * Path handed to the helper, kept as given.
     */
    final String databaseName;

    /**
     * Uses the path returned by ShopManager.database for this context.
     */
    public Store(Context context){ this(context, ShopManager.database(context)); }

    public Store(Context context, String path){
        // Version 4: SQLiteOpenHelper calls onCreate for a new file or onUpgrade when the stored
        // version is lower.
        super(context, path, null, 4);
        databaseName=path;
    }

    /**
     * SQLite enforces foreign keys per connection and off by default, so they are switched on at
     * every open; without this the REFERENCES checks and the ON DELETE CASCADE of sessions and
     * reminders would not run.
     */
    @Override public void onConfigure(SQLiteDatabase db){ db.setForeignKeyConstraintsEnabled(true); }

    /**
     * Builds the base tables directly, then runs the same V2, V3 and V4 steps an upgrade would, in
     * that order, because V3 alters the reminders table V2 creates and V4 references sales, users
     * and shifts.
     */
    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE users(id INTEGER PRIMARY KEY, name TEXT NOT NULL, login TEXT NOT NULL UNIQUE COLLATE NOCASE, password TEXT NOT NULL, admin INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE products(id INTEGER PRIMARY KEY, name TEXT NOT NULL, barcode TEXT UNIQUE, stock INTEGER NOT NULL CHECK(stock>=0), cost INTEGER NOT NULL CHECK(cost>=0), price INTEGER NOT NULL CHECK(price>0))");
        // register_id is pinned to 1 by its CHECK, so the partial unique index below lets at most
        // one row have closed NULL: only one shift can be open at a time.
        db.execSQL("CREATE TABLE shifts(id INTEGER PRIMARY KEY, opened INTEGER NOT NULL, closed INTEGER, register_id INTEGER NOT NULL DEFAULT 1 CHECK(register_id=1), opening INTEGER NOT NULL, counted INTEGER, expected INTEGER, user_id INTEGER NOT NULL REFERENCES users(id))");
        db.execSQL("CREATE UNIQUE INDEX one_open_shift ON shifts(register_id) WHERE closed IS NULL");
        // token is UNIQUE so checkout can detect a repeated submission; receipt and logo keep
        // copies of the text and logo setting at the time of sale.
        db.execSQL("CREATE TABLE sales(id INTEGER PRIMARY KEY, token TEXT NOT NULL UNIQUE, created INTEGER NOT NULL, shift_id INTEGER NOT NULL REFERENCES shifts(id), user_id INTEGER NOT NULL REFERENCES users(id), total INTEGER NOT NULL, payment TEXT NOT NULL, received INTEGER NOT NULL, receipt TEXT NOT NULL, logo TEXT NOT NULL)");
        db.execSQL("CREATE INDEX sales_date ON sales(created)");
        // Item rows copy name, barcode, price and cost so later product edits do not change past
        // sales.
        db.execSQL("CREATE TABLE sale_items(id INTEGER PRIMARY KEY, sale_id INTEGER NOT NULL REFERENCES sales(id), product_id INTEGER NOT NULL REFERENCES products(id), name TEXT NOT NULL, barcode TEXT, quantity INTEGER NOT NULL, price INTEGER NOT NULL, cost INTEGER NOT NULL)");
        createV2(db);
        createV3(db);
        createV4(db);
    }

    /**
     * Steps apply cumulatively: a version-2 file runs createV3 then createV4, a version-1 file
     * runs all three.
     */
    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){
        if(oldVersion<2) createV2(db);
        if(oldVersion<3) createV3(db);
        if(oldVersion<4) createV4(db);
    }

    private static void createV4(SQLiteDatabase db){
        // sale_id is the primary key, so a sale can be reversed at most once; amount must be
        // positive.
        db.execSQL("CREATE TABLE sale_reversals(sale_id INTEGER PRIMARY KEY REFERENCES sales(id), created INTEGER NOT NULL, user_id INTEGER NOT NULL REFERENCES users(id), operator TEXT NOT NULL, reason TEXT NOT NULL, shift_id INTEGER NOT NULL REFERENCES shifts(id), amount INTEGER NOT NULL CHECK(amount>0), payment TEXT NOT NULL)");
        db.execSQL("CREATE INDEX reversals_date ON sale_reversals(created)");
    }

    /** Checks the password of the given administrator. */
    public void requireAdmin(long adminId, String password){
        // Returns null both for an unknown id and for a user without admin=1, and both fail the
        // check below with the same message.
        Row admin=one("SELECT * FROM users WHERE id=? AND admin=1", ""+adminId);
        require(admin!=null && Passwords.verify(password, admin.s("password")), "Senha do administrador incorreta.");
    }

    /**
     * Reverses a whole sale: restocks its products and records the refund, booked against the
     * shift open now rather than the sale's original shift.
     */
    public void reverseSale(long saleId, long adminId, String adminPassword, String reason){
        // Admin and reason checks run before the transaction starts, so failing them writes
        // nothing.
        requireAdmin(adminId, adminPassword);
        require(reason.trim().length()>=5 && reason.trim().length()<=500, "Informe o motivo do estorno (5 a 500 caracteres).");
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            Row sale=one("SELECT * FROM sales WHERE id=?",""+saleId);
            require(sale!=null,"Venda não encontrada.");
            require(one("SELECT sale_id FROM sale_reversals WHERE sale_id=?",""+saleId)==null,"Esta venda já foi estornada.");
            Row shift=openShift();
            require(shift!=null,"Abra o caixa para registrar a devolução.");
            // Quantities are summed per product, so a product on two item lines is restocked in
            // one update.
            for(Row item:rows("SELECT product_id,SUM(quantity) quantity FROM sale_items WHERE sale_id=? GROUP BY product_id",""+saleId)){
                Row product=one("SELECT * FROM products WHERE id=?",item.s("product_id"));
                // Caps restocked stock at 1,000,000, the ceiling product() accepts; stock 999,998
                // plus 3 returned gives 1,000,001 and throws, and since setTransactionSuccessful
                // is then never reached, earlier stock updates roll back.
                require(product!=null && product.n("stock")+item.n("quantity")<=1000000,"Não foi possível recompor o estoque. Confira o cadastro do produto.");
                db.execSQL("UPDATE products SET stock=stock+? WHERE id=?",new Object[]{item.n("quantity"),item.n("product_id")});
            }
            ContentValues values=new ContentValues();
            values.put("sale_id",saleId); values.put("created",System.currentTimeMillis()); values.put("user_id",adminId);
            // Copies the admin's current name so the reversal keeps it even if the user is renamed
            // later.
            values.put("operator",one("SELECT name FROM users WHERE id=?",""+adminId).s("name")); values.put("reason",reason.trim());
            // The refund always equals the full sale total under the sale's payment method, which
            // expected() and periodPayments() read.
            values.put("shift_id",shift.n("id")); values.put("amount",sale.n("total")); values.put("payment",sale.s("payment"));
            db.insertOrThrow("sale_reversals",null,values);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Range is half-open, start inclusive and end exclusive, matching dayStart() and tomorrow()
     * for one day. Refunds count by the reversal's own time, so a sale from yesterday reversed
     * today lowers today: gross 10000 with refunds 2500 gives total 7500.
     */
    public Row periodSummary(long start,long end){
        Row row=one("SELECT COALESCE(SUM(total),0) gross,COUNT(*) count FROM sales WHERE created>=? AND created<?",""+start,""+end);
        long refunds=scalar("SELECT COALESCE(SUM(amount),0) FROM sale_reversals WHERE created>=? AND created<?",""+start,""+end);
        row.put("refunds",""+refunds);
        // Stored back as text because Row holds strings.
        row.put("total",""+(row.n("gross")-refunds));
        return row;
    }

    public List<Row> periodPayments(long start,long end){
        // Sales add and reversals subtract under their payment method within the same half-open
        // range, so a method with only refunds in the period shows a negative total.
        return rows("SELECT payment,SUM(value) total FROM (SELECT payment,total value FROM sales WHERE created>=? AND created<? UNION ALL SELECT payment,-amount value FROM sale_reversals WHERE created>=? AND created<?) GROUP BY payment",""+start,""+end,""+start,""+end);
    }

    /**
     * When the sale was reversed, its receipt is replaced in memory only by a reversal header
     * followed by the original receipt; the stored receipt is unchanged.
     */
    public Row receiptForDisplay(long saleId){
        Row sale=one("SELECT * FROM sales WHERE id=?",""+saleId);
        require(sale!=null,"Venda não encontrada.");
        Row reversal=one("SELECT * FROM sale_reversals WHERE sale_id=?",""+saleId);
        if(reversal!=null) sale.put("receipt","VENDA ESTORNADA INTEGRALMENTE\n"+date(reversal.n("created"))+"\nResponsável: "+reversal.s("operator")+"\nMotivo: "+reversal.s("reason")+"\nDevolução: "+Money.format(reversal.n("amount"))+" • "+reversal.s("payment")+"\n\nRECIBO ORIGINAL (ESTORNADO)\n"+sale.s("receipt"));
        return sale;
    }

    /**
     * Adds one-off scheduling to reminders; bill_id cascades, so deleting a bill deletes its
     * reminders while foreign keys are on.
     */
    private static void createV3(SQLiteDatabase db){
        db.execSQL("ALTER TABLE reminders ADD COLUMN scheduled_at INTEGER");
        db.execSQL("ALTER TABLE reminders ADD COLUMN bill_id INTEGER REFERENCES bills(id) ON DELETE CASCADE");
        db.execSQL("ALTER TABLE reminders ADD COLUMN acknowledged_at INTEGER");
        db.execSQL("ALTER TABLE reminders ADD COLUMN notified_at INTEGER");
    }

    /**
     * Saves a reminder for one exact moment, optionally tied to an unpaid bill. reminder() writes
     * the base fields and clears the dated columns, then the update below sets them; the
     * transaction keeps both writes together.
     */
    public long datedReminder(long id,String title,String message,long whenMillis,long billId,boolean enabled){
        require(whenMillis>System.currentTimeMillis(),"Escolha uma data e hora futuras para o lembrete.");
        if(billId>0) require(one("SELECT id FROM bills WHERE id=? AND paid_at IS NULL",""+billId)!=null,"Selecione uma conta em aberto.");
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            // hour and minute are taken in the device's default zone, so a whenMillis at 14:30
            // local time stores hour 14, minute 30.
            ZonedDateTime when=Instant.ofEpochMilli(whenMillis).atZone(ZoneId.systemDefault());
            // Kind "bills" lets the message be empty.
            long reminderId=reminder(id,title,message,when.getHour(),when.getMinute(),"bills",enabled);
            ContentValues values=new ContentValues();
            values.put("scheduled_at",whenMillis);
            if(billId>0) values.put("bill_id",billId); else values.putNull("bill_id");
            // A new or rescheduled time starts unacknowledged and not yet notified.
            values.putNull("acknowledged_at"); values.putNull("notified_at");
            db.update("reminders",values,"id=?",new String[]{""+reminderId});
            db.setTransactionSuccessful();
            return reminderId;
        } finally { db.endTransaction(); }
    }

    /**
     * Turning on a dated reminder whose time has passed is refused; reminders without scheduled_at
     * read it as 0 and skip that check. Enabling clears acknowledged_at and notified_at, disabling
     * leaves them.
     */
    public void reminderEnabled(long id,boolean enabled){
        Row reminder=one("SELECT * FROM reminders WHERE id=?",""+id);
        require(reminder!=null,"Lembrete não encontrado.");
        if(enabled && reminder.n("scheduled_at")>0) require(reminder.n("scheduled_at")>System.currentTimeMillis(),"Edite o lembrete e escolha uma nova data e hora.");
        ContentValues values=new ContentValues(); values.put("enabled",enabled?1:0); if(enabled){ values.putNull("acknowledged_at"); values.putNull("notified_at"); }
        getWritableDatabase().update("reminders",values,"id=?",new String[]{""+id});
    }

    /**
     * Acknowledging also disables the reminder; an update count other than 1 means the id does not
     * exist.
     */
    public void acknowledgeReminder(long id){
        ContentValues values=new ContentValues(); values.put("acknowledged_at",System.currentTimeMillis()); values.put("enabled",0);
        require(getWritableDatabase().update("reminders",values,"id=?",new String[]{""+id})==1,"Lembrete não encontrado.");
    }

    /**
     * Reschedules with the stored title, message and bill; an empty bill_id reads as 0 and leaves
     * it unlinked. If the linked bill was paid since, datedReminder rejects the new time.
     */
    public void postponeReminder(long id,long whenMillis){
        Row reminder=one("SELECT * FROM reminders WHERE id=?",""+id);
        require(reminder!=null,"Lembrete não encontrado.");
        datedReminder(id,reminder.s("title"),reminder.s("message"),whenMillis,reminder.n("bill_id"),true);
    }

    /**
     * Lists enabled, unacknowledged bill reminders that still have something to pay: a linked one
     * needs its bill unpaid, an unlinked one needs any unpaid bill. Undated reminders sort first
     * because COALESCE maps NULL to 0, then by id.
     */
    public List<Row> dashboardReminders(){
        return rows("SELECT r.*,b.title bill_title,b.amount bill_amount,b.due bill_due FROM reminders r LEFT JOIN bills b ON b.id=r.bill_id WHERE r.kind='bills' AND r.enabled=1 AND r.acknowledged_at IS NULL AND ((r.bill_id IS NOT NULL AND b.paid_at IS NULL) OR (r.bill_id IS NULL AND EXISTS(SELECT 1 FROM bills WHERE paid_at IS NULL))) ORDER BY COALESCE(r.scheduled_at,0),r.id");
    }

    private static void createV2(SQLiteDatabase db){
        // Deleting a user removes their session rows through the cascade.
        db.execSQL("CREATE TABLE sessions(token_hash TEXT PRIMARY KEY, user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE)");
        // due holds ISO yyyy-MM-dd text written by bill(), so text order in the (paid_at, due)
        // index follows date order.
        db.execSQL("CREATE TABLE bills(id INTEGER PRIMARY KEY, title TEXT NOT NULL, supplier TEXT NOT NULL, amount INTEGER NOT NULL CHECK(amount>0), due TEXT NOT NULL, notes TEXT NOT NULL, paid_at INTEGER)");
        db.execSQL("CREATE INDEX bills_due ON bills(paid_at,due)");
        db.execSQL("CREATE TABLE reminders(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, message TEXT NOT NULL, hour INTEGER NOT NULL CHECK(hour BETWEEN 0 AND 23), minute INTEGER NOT NULL CHECK(minute BETWEEN 0 AND 59), kind TEXT NOT NULL CHECK(kind IN ('custom','bills')), enabled INTEGER NOT NULL DEFAULT 1 CHECK(enabled IN (0,1)))");
    }

    /**
     * Inserts when id is 0, otherwise updates only while the bill is unpaid; returns the bill id.
     */
    public long bill(long id,String title,String supplier,long amount,String due,String notes){
        require(!title.trim().isEmpty(),"Informe a descrição da conta.");
        // The 999,999,999 ceiling matches the message's R$ 9.999.999,99, so amounts are in
        // centavos.
        require(amount>0&&amount<=999_999_999L,"Informe um valor maior que zero, até R$ 9.999.999,99.");
        LocalDate date;
        // LocalDate.parse takes ISO dates like 2030-01-31; any parse error is rethrown with a
        // user-facing message.
        try{ date=LocalDate.parse(due); }catch(Exception e){ throw new IllegalArgumentException("Informe uma data de vencimento válida."); }
        require(date.getYear()>=1900 && date.getYear()<=9999,"Ano de vencimento inválido.");
        ContentValues values=new ContentValues();
        values.put("title",title.trim()); values.put("supplier",supplier.trim()); values.put("amount",amount); values.put("due",date.toString()); values.put("notes",notes.trim());
        if(id==0) return getWritableDatabase().insertOrThrow("bills",null,values);
        require(getWritableDatabase().update("bills",values,"id=? AND paid_at IS NULL",new String[]{""+id})==1,"A conta já foi paga ou não existe.");
        return id;
    }

    /**
     * Returns the reminder id, or 0 when reminderAt is null, not the bill id. An exception from
     * datedReminder skips setTransactionSuccessful, so the bill insert or update is rolled back
     * too.
     */
    public long billWithReminder(long id,String title,String supplier,long amount,String due,String notes,Long reminderAt){
        SQLiteDatabase db=getWritableDatabase();
        db.beginTransaction();
        try{
            long billId=bill(id,title,supplier,amount,due,notes);
            long reminderId=reminderAt==null?0:datedReminder(0,"Pagar "+title.trim(),"",reminderAt,billId,true);
            db.setTransactionSuccessful(); return reminderId;
        } finally { db.endTransaction(); }
    }

    public void billPaid(long id,boolean paid){
        ContentValues values=new ContentValues();
        if(paid) values.put("paid_at",System.currentTimeMillis()); else values.putNull("paid_at");
        // The condition matches only a bill in the opposite state, so marking paid twice, or
        // unpaid twice, affects zero rows and throws.
        require(getWritableDatabase().update("bills",values,"id=? AND paid_at IS "+(paid?"NULL":"NOT NULL"),new String[]{""+id})==1,"O status desta conta já mudou.");
    }

    public void deleteBill(long id){
        // Only unpaid bills can be deleted; linked reminders go with them through the cascade.
        require(getWritableDatabase().delete("bills","id=? AND paid_at IS NULL",new String[]{""+id})==1,"Somente contas em aberto podem ser excluídas.");
    }

    /**
     * Saves a daily reminder at hour:minute; inserts when id is 0, otherwise overwrites every
     * field.
     */
    public long reminder(long id,String title,String message,int hour,int minute,String kind,boolean enabled){
        require(!title.trim().isEmpty(),"Dê um nome ao lembrete.");
        require(hour>=0&&hour<24&&minute>=0&&minute<60,"Horário inválido.");
        require(kind.equals("custom")||kind.equals("bills"),"Tipo inválido.");
        // Custom reminders need a message; bill reminders may leave it blank.
        require(kind.equals("bills")||!message.trim().isEmpty(),"Escreva a mensagem do lembrete.");
        ContentValues values=new ContentValues();
        values.put("title",title.trim()); values.put("message",message.trim()); values.put("hour",hour); values.put("minute",minute); values.put("kind",kind); values.put("enabled",enabled?1:0);
        // Clears all dated fields, so editing a dated reminder here makes it daily again;
        // datedReminder relies on this and rewrites them afterwards.
        values.putNull("scheduled_at"); values.putNull("bill_id"); values.putNull("acknowledged_at"); values.putNull("notified_at");
        if(id==0) return getWritableDatabase().insertOrThrow("reminders",null,values);
        require(getWritableDatabase().update("reminders",values,"id=?",new String[]{""+id})==1,"Lembrete não encontrado.");
        return id;
    }

    /**
     * Reads every row of the query into memory; try-with-resources closes the cursor even if
     * reading throws.
     */
    public List<Row> rows(String sql,String... args){
        ArrayList<Row> values=new ArrayList<>();
        try(Cursor c=getReadableDatabase().rawQuery(sql,args)){
            // Columns become keys by name, so two result columns with one name keep only the later
            // value; dashboardReminders aliases the bill columns for this reason.
            while(c.moveToNext()){ Row row=new Row(); for(int i=0;i<c.getColumnCount();i++) row.put(c.getColumnName(i),c.isNull(i)?"":c.getString(i)); values.add(row); }
        }
        return values;
    }
    public Row one(String sql,String... args){ List<Row> values=rows(sql,args); return values.isEmpty()?null:values.get(0); }
    /**
     * Reads the first column of the first row; with several columns HashMap gives no fixed order,
     * so callers pass single-column queries. No row or a NULL value gives 0.
     */
    public long scalar(String sql,String... args){ Row row=one(sql,args); return row==null||row.isEmpty()?0:Long.parseLong(row.values().iterator().next().isEmpty()?"0":row.values().iterator().next()); }

    /**
     * A missing key reads as "".
     */
    public String setting(String key){ Row row=one("SELECT value FROM settings WHERE key=?",key); return row==null?"":row.s("value"); }
    public void settings(Map<String,String> values){
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        // CONFLICT_REPLACE on the key primary key turns each insert into an upsert; all keys are
        // saved together or none.
        try{ for(Map.Entry<String,String> entry:values.entrySet()){ ContentValues row=new ContentValues(); row.put("key",entry.getKey()); row.put("value",entry.getValue()); db.insertWithOnConflict("settings",null,row,SQLiteDatabase.CONFLICT_REPLACE);} db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    }

    /**
     * login is UNIQUE with NOCASE, so a login differing only in letter case is a duplicate and
     * insertOrThrow throws SQLException. The stored password is the Passwords.hash output, not the
     * given text.
     */
    public long createUser(String name,String login,String password,boolean admin){
        require(!name.trim().isEmpty()&&!login.trim().isEmpty(),"Preencha nome e login.");
        require(password.length()>=6,"A senha deve ter pelo menos 6 caracteres.");
        ContentValues values=new ContentValues(); values.put("name",name.trim()); values.put("login",login.trim()); values.put("password",Passwords.hash(password)); values.put("admin",admin?1:0);
        return getWritableDatabase().insertOrThrow("users",null,values);
    }
    /**
     * The NOCASE column makes the login match case-insensitive; returns null for an unknown login
     * or wrong password.
     */
    public Row login(String login,String password){ Row user=one("SELECT * FROM users WHERE login=?",login.trim()); return user!=null&&Passwords.verify(password,user.s("password"))?user:null; }
    /**
     * Changes name and login after checking the current password; an empty next keeps the stored
     * password.
     */
    public void profile(long id,String name,String login,String current,String next){
        Row u=one("SELECT * FROM users WHERE id=?",""+id);
        require(u!=null&&Passwords.verify(current,u.s("password")),"Senha atual incorreta.");
        require(!name.trim().isEmpty()&&!login.trim().isEmpty(),"Preencha nome e login.");
        ContentValues row=new ContentValues(); row.put("name",name.trim()); row.put("login",login.trim());
        if(!next.isEmpty()){require(next.length()>=6,"A nova senha deve ter pelo menos 6 caracteres."); row.put("password",Passwords.hash(next));}
        getWritableDatabase().update("users",row,"id=?",new String[]{""+id});
    }

    /**
     * Inserts when id is 0, otherwise updates; the update's row count is not checked.
     */
    public long product(long id,String name,String barcode,int stock,long cost,long price){
        require(!name.trim().isEmpty(),"Informe o nome do produto."); require(stock>=0&&stock<=1_000_000,"Estoque deve estar entre 0 e 1.000.000."); require(cost>=0&&price>0,"O preço de venda deve ser maior que zero.");
        ContentValues values=new ContentValues(); values.put("name",name.trim());
        // Blank barcodes are stored as NULL because SQLite's UNIQUE allows many NULLs but only one
        // empty string.
        if(barcode.trim().isEmpty()) values.putNull("barcode"); else values.put("barcode",barcode.trim());
        values.put("stock",stock); values.put("cost",cost); values.put("price",price);
        if(id==0) return getWritableDatabase().insertOrThrow("products",null,values);
        getWritableDatabase().update("products",values,"id=?",new String[]{""+id}); return id;
    }

    /**
     * At most one row can match, given the one_open_shift index.
     */
    public Row openShift(){ return one("SELECT * FROM shifts WHERE closed IS NULL"); }
    /**
     * Opening while another shift is open violates one_open_shift, and insertOrThrow throws.
     */
    public void openShift(long userId,long opening){ require(opening>=0,"Informe um valor válido."); ContentValues values=new ContentValues(); values.put("opened",System.currentTimeMillis()); values.put("opening",opening); values.put("user_id",userId); getWritableDatabase().insertOrThrow("shifts",null,values); }
    /**
     * Cash expected in the drawer: opening plus this shift's cash sales minus cash reversals
     * booked to it, e.g. 5000 + 12000 - 2000 = 15000.
     */
    public long expected(long shiftId){ return scalar("SELECT opening + COALESCE((SELECT SUM(total) FROM sales WHERE shift_id=shifts.id AND payment='Dinheiro'),0) - COALESCE((SELECT SUM(amount) FROM sale_reversals WHERE shift_id=shifts.id AND payment='Dinheiro'),0) FROM shifts WHERE id=?",""+shiftId); }
    public void closeShift(long id,long counted){
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try{
            require(counted>=0,"Informe um valor válido.");
            // Only the currently open shift can be closed, so closing the same id twice fails.
            Row shift=openShift(); require(shift!=null&&shift.n("id")==id,"Este caixa já foi fechado.");
            // expected is computed at close time and stored as a fixed snapshot beside the counted
            // amount.
            ContentValues values=new ContentValues(); values.put("closed",System.currentTimeMillis()); values.put("counted",counted); values.put("expected",expected(id));
            db.update("shifts",values,"id=?",new String[]{""+id}); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /** Atomically validates prices, reduces stock, stores the receipt and returns the sale id. */
    public long checkout(long userId,Map<Long,Integer> cart,String payment,long received,String token,Map<Long,Long> expectedPrices){
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try{
            // A token already used returns the earlier sale's id without writing, so resubmitting
            // the same checkout creates no second sale.
            Row existing=one("SELECT id FROM sales WHERE token=?",token); if(existing!=null){db.setTransactionSuccessful();return existing.n("id");}
            Row shift=openShift(); require(shift!=null,"Abra o caixa antes de vender.");
            require(!cart.isEmpty(),"Adicione produtos à venda.");
            require(Arrays.asList("Dinheiro","Pix","Débito","Crédito").contains(payment),"Pagamento inválido.");
            ArrayList<Row> products=new ArrayList<>(); long total=0;
            for(Map.Entry<Long,Integer> item:cart.entrySet()){
                Row product=one("SELECT * FROM products WHERE id=?",""+item.getKey()); require(product!=null,"Produto não encontrado.");
                require(item.getValue()>0 && product.n("stock")>=item.getValue(),"Estoque insuficiente: "+product.s("name"));
                // Each product's price must equal the price the caller saw; the map's Long is
                // unboxed for a numeric compare, and a missing key fails.
                require(expectedPrices.containsKey(item.getKey()) && expectedPrices.get(item.getKey())==product.n("price"),"O preço mudou. Remova o produto e adicione novamente.");
                // addExact and multiplyExact throw ArithmeticException on long overflow instead of
                // wrapping.
                product.put("quantity",""+item.getValue()); products.add(product); total=Math.addExact(total,Math.multiplyExact(product.n("price"),item.getValue()));
            }
            require(total<=999_999_999L,"O total da venda excede o limite permitido.");
            // Non-cash payments are taken as exact, giving change 0; for cash, total 2350 with
            // 5000 received gives change 2650.
            if(!payment.equals("Dinheiro")) received=total; require(received>=total,"O valor recebido é menor que o total.");
            long now=System.currentTimeMillis();
            ContentValues sale=new ContentValues();
            // receipt starts empty because its heading needs the sale id, known only after the
            // insert.
            sale.put("token",token); sale.put("created",now); sale.put("shift_id",shift.n("id")); sale.put("user_id",userId); sale.put("total",total); sale.put("payment",payment); sale.put("received",received); sale.put("receipt",""); sale.put("logo",setting("logo"));
            long saleId=db.insertOrThrow("sales",null,sale);
            for(Row product:products){
                ContentValues line=new ContentValues(); line.put("sale_id",saleId); line.put("product_id",product.n("id")); line.put("name",product.s("name")); line.put("barcode",product.s("barcode")); line.put("quantity",product.n("quantity")); line.put("price",product.n("price")); line.put("cost",product.n("cost")); db.insertOrThrow("sale_items",null,line);
                // The stock check above and CHECK(stock>=0) keep stock from going negative.
                db.execSQL("UPDATE products SET stock=stock-? WHERE id=?",new Object[]{product.n("quantity"),product.n("id")});
            }
            Row operator=one("SELECT name FROM users WHERE id=?",""+userId);
            // Company name falls back to a fixed default; the other fields print only when set.
            StringBuilder receipt=new StringBuilder((setting("company").isEmpty()?"Meu estabelecimento":setting("company"))+"\n");
            for(String field:Arrays.asList("document","street","number","district","zip","email","phone")) if(!setting(field).isEmpty()) receipt.append(setting(field)).append('\n');
            // The sale number is zero-padded to six digits, so sale 42 prints as 000042.
            receipt.append("\nRECIBO DE VENDA #").append(String.format(Locale.ROOT,"%06d",saleId)).append("\nDocumento não fiscal\n").append(date(now)).append("\nOperador: ").append(operator.s("name")).append("\n\n");
            for(Row item:products) receipt.append(item.s("name")).append('\n').append(item.n("quantity")).append(" x ").append(Money.format(item.n("price"))).append("  =  ").append(Money.format(item.n("price")*item.n("quantity"))).append('\n');
            receipt.append("\nTOTAL: ").append(Money.format(total)).append("\nPagamento: ").append(payment).append("\nRecebido: ").append(Money.format(received)).append("\nTroco: ").append(Money.format(received-total)).append("\n\nObrigado pela preferência!");
            ContentValues update=new ContentValues(); update.put("receipt",receipt.toString()); db.update("sales",update,"id=?",new String[]{""+saleId});
            db.setTransactionSuccessful(); return saleId;
        } finally { db.endTransaction(); }
    }

    /**
     * Every validation failure throws IllegalArgumentException with this message.
     */
    public static void require(boolean ok,String message){ if(!ok) throw new IllegalArgumentException(message); }
    /**
     * Formats in the device's default zone as dd/MM/yyyy HH:mm.
     */
    public static String date(long millis){ return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")); }
    /**
     * Local midnight today in epoch millis; with tomorrow() it bounds today for the half-open
     * period queries.
     */
    public static long dayStart(){ return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
    public static long tomorrow(){ return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); }
}

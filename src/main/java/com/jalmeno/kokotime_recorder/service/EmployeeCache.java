/*
 * Keeps an in-memory copy of employees and purchase records read from the database, so lookups by
 * employee id or by card bytes avoid repeated queries. load fills three maps that must stay in
 * step: id to employee, card string to employee, and id to card string. putEmployee and
 * removeEmployee update all three together. Purchases are counted once per purchase token and
 * summed into a running total. clearAll empties the employee maps and calls load again, while the
 * purchase tokens and total survive it.
 */
package com.jalmeno.kokotime_recorder.service;

import android.content.Context;

import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.data.Purchase;
import com.jalmeno.kokotime_recorder.data.RoomSettings;
import com.jalmeno.kokotime_recorder.data.SubsDatabase;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.HexUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EmployeeCache {
    private static final String TAG = "c";
    // データベース呼び出しから返された従業員を識別用のハッシュ・マップに格納
    private Map<String, Employee> employeesById = new TreeMap<>();
    // カード ID から従業員を引くためのハッシュ・マップ
    private Map<String, Employee> employeesByCardId = new HashMap<>();

    // 従業員のカードを識別用のハッシュ・マップに格納
    private Map<String, String> cardIdsByEmployeeId = new HashMap<>();
    /**
     * Quantity per purchase token; a token seen before is not counted again, so purchaseTotal
     * stays the sum over distinct tokens.
     */
    private Map<String, Integer> purchaseTokens = new HashMap<>();
    private int purchaseTotal = 0;

    //購入情報の追加
    private void addPurchase(Purchase purchase) {
        // Example: purchases with tokens A (3), B (2) and A (3) give a total of 5, because the
        // second A is found in the map and only logged.
        String key = purchase.getPurchaseToken();
        if(!purchaseTokens.containsKey(key)){
            int quantity = purchase.getQuantity();
            purchaseTokens.put(key, quantity);
            purchaseTotal += quantity;
            AppUtil.logDebug(TAG, "setPurchase:" + quantity + ", total:" + purchaseTotal);
        }else{
            AppUtil.logDebug(TAG, "setPurchase:missing token" + key);
        }
    }

    /**
     * Returns null when the id is not cached; no database query is made on a miss.
     */
    Employee getEmployeeById(String employeeId){
        if(employeesById.containsKey(employeeId)) {
            AppUtil.logDebug(TAG, "return cash data for id=" + employeeId);
            return employeesById.get(employeeId);
        }
        return null;
    }

    /**
     * Converts the raw card bytes to hex with HexUtil and looks that string up, so a hit needs the
     * stored card string to be in the same hex form; returns null otherwise. The loop only logs
     * every known card key.
     */
    Employee getEmployeeByCard(byte[] cardBytes) {
        AppUtil.logDebug(TAG, "card hash size = "+ employeesByCardId.size() +", employee size = "+cardIdsByEmployeeId.size());
        for (String item : employeesByCardId.keySet()) {
            AppUtil.logDebug(TAG, "key Item="+ item);
        }
        String s = HexUtil.toHex(cardBytes);
        if(employeesByCardId.containsKey(s)) {
            AppUtil.logDebug(TAG, "return cash data for cardid=" + s);
            return employeesByCardId.get(s);
        }
        return null;
    }

    /**
     * Returns the map's live values view in id order, so later changes to the cache show through
     * it.
     */
    Collection<Employee> getEmployees() {
        return employeesById.values();
    }

    /**
     * Does nothing while any employee is cached, so a second call has no effect until clearAll
     * empties the map.
     */
    void load(Context context) {
        if(employeesById.isEmpty()){
            KokoTimeDatabase database;
            // The subscription setting picks SubsDatabase or KokoTimeDatabase; updatePunchTimes
            // makes the same choice.
            if(AppPrefs.getInstance().isSubscriptionEnabled()) {
                database = new SubsDatabase(context);
            } else {
                database = new KokoTimeDatabase(context);
            }
            List<Employee> employeeList = database.selectAllEmployees();
            if (employeeList != null) {
                for (Employee employee : employeeList) {
                    String uuid = employee.getUuid();
                    String cardId = employee.getCardString();
                    employeesById.put(uuid, employee);
                    // An employee with a null, empty or empty-flagged card is still stored by id
                    // but gets no card entry, so getEmployeeByCard cannot find them.
                    if ((cardId != null) &&(!cardId.isEmpty()) && (!employee.hasEmptyCard())) {
                        employeesByCardId.put(cardId, employee);
                        cardIdsByEmployeeId.put(uuid, cardId);
                    }
                    AppUtil.logDebug(TAG,
                            "ID:" + employee.getUuid() + " Name:" + employee.getName() +
                                    " CardChangeCount:" + employee.getCardChangeCountText()+
                                    " Name:"+employee.getName()+
                                    " Property:"+employee.getPropertyJson()+
                                    " Punch Data:"+ employee.getPunchDate() + " " +
                                    employee.getPunchTimesString()
                    );

                }
            }

            // Purchases are read only when no token is held yet; since clearAll keeps the tokens,
            // a reload does not count purchases twice.
            if (this.purchaseTokens.isEmpty()) {
                this.purchaseTotal = 0;
                List<Purchase> purchaseList = database.selectAllPurchases();

                if (purchaseList != null) {
                    for (Purchase purchase : purchaseList) {
                        String key = purchase.getPurchaseToken();
                        // Same rule as addPurchase: a repeated token is skipped and logged, not
                        // added to the total.
                        if(!purchaseTokens.containsKey(key)){
                            int quantity = purchase.getQuantity();
                            purchaseTokens.put(key, quantity);
                            purchaseTotal += quantity;
                            AppUtil.logDebug(TAG, "setPurchase:" + quantity + ", total:" + purchaseTotal);
                        }else{
                            AppUtil.logDebug(TAG, "setPurchase:missing token" + key);
                        }
                    }

                } else {
                    AppUtil.logDebug(TAG, "purchaseList is null");
                }
            }


        }
    }

    /**
     * Reads the time records for the given date and copies each one onto the cached employee whose
     * id matches; records for ids not in the cache are ignored. RoomSettings fields are reused
     * here: name holds the employee id, capacity the punch date and code the punch times.
     */
    public void updatePunchTimes(Context cont, int date){
        KokoTimeDatabase database;
        if(AppPrefs.getInstance().isSubscriptionEnabled()) {
            database = new SubsDatabase(cont);
        } else {
            database = new KokoTimeDatabase(cont);
        }
        List<RoomSettings> rcdList = database.selectTimeListOnDate(date);
        for (RoomSettings rcd : rcdList) {
            AppUtil.logDebug(TAG,
                    "ID:"+rcd.getName() +
                            " Date:"+rcd.getCapacity() +
                            " Time:"+rcd.getCode());
            Employee employee = employeesById.get(rcd.getName());
            if(employee != null){
                employee.setLastPunchDate(rcd.getCapacity());
                employee.setLastPunchTimes(rcd.getCode());
                AppUtil.logDebug(TAG,"LastPunchTimeString:" + employee.getPunchTimesString());
            }
        }
    }

    /**
     * Looks up the card through cardIdsByEmployeeId rather than the passed object's card string,
     * so the cached card entry is removed even if the caller's employee now has another card.
     * Nothing happens for null or an id that is not cached.
     */
    void removeEmployee(Employee employee) {
        if(employee != null) {
            String employeeId = employee.getUuid();
            if(this.employeesById.containsKey(employeeId)) {
                String cardString = null;
                if(this.cardIdsByEmployeeId.containsKey(employeeId)) {
                    cardString = this.cardIdsByEmployeeId.get(employeeId);
                    this.cardIdsByEmployeeId.remove(employeeId);
                }

                if(cardString != null && this.employeesByCardId.containsKey(cardString)) {
                    this.employeesByCardId.remove(cardString);
                }

                this.employeesById.remove(employeeId);
            }
        }

    }

    /**
     * Calls deactivate on each cached employee in the list; ids not in the cache are skipped, and
     * the entries stay in all maps.
     */
    void deactivateEmployees(List<String> employeeIds) {
        Iterator<String> iterator = employeeIds.iterator();

        while(iterator.hasNext()) {
            String next = iterator.next();
            if(this.employeesById.containsKey(next)) {
                Employee employee = this.employeesById.get(next);
                employee.deactivate();
            }
        }
    }

    int getEmployeeCount() {
        return this.employeesById.size();
    }

    /**
     * Removes first so an old card key does not keep pointing at this employee: if card X is
     * replaced by Y, removeEmployee drops X and the put below adds Y.
     */
    void putEmployee(Employee employee) {
        if(employee != null) {
            this.removeEmployee(employee);
            String employeeId = employee.getUuid();
            this.employeesById.put(employeeId, employee);
            String cardString = employee.getCardString();
            if(cardString != null && !cardString.isEmpty() && !employee.hasEmptyCard()) {
                this.cardIdsByEmployeeId.put(employeeId, cardString);
                this.employeesByCardId.put(cardString, employee);
            }
        }

    }

    public void addPurchases(List<Purchase> purchases) {
        Iterator<Purchase> iterator = purchases.iterator();

        while(iterator.hasNext()) {
            Purchase purchase = iterator.next();
            addPurchase(purchase);
        }
    }

    /**
     * Ids come out in TreeMap order, sorted by id string.
     */
    List<String> getEmployeeIds() {
        List<String> list = new ArrayList<>();
        Iterator<Employee> iterator = this.employeesById.values().iterator();

        while(iterator.hasNext()) {
            Employee employee = iterator.next();
            list.add(employee.getUuid());
        }

        return list;
    }

    /**
     * Only touches an employee already cached. When the hash codes of the cached and passed
     * objects differ, it copies the punch date and punch time slots 0 to 5 into the cached object,
     * which stays the one held in all maps.
     */
    void updateEmployee(Employee employee) {
        if(employee != null) {
            String employeeId = employee.getUuid();
            if(this.employeesById.containsKey(employeeId)) {
                Employee employeeById = this.employeesById.get(employeeId);
                AppUtil.logDebug(TAG, "cacheEmployeeData#hashCode:" + employeeById.hashCode());
                if (employeeById.hashCode() != employee.hashCode()){
                    employeeById.setLastPunchDate(employee.getPunchDate());
                    for (int ix =0;ix<6;ix++){
                        employeeById.setPunchTimeAt(ix, employee.getPunchTime(ix));
                    }
                }
            }
        }

    }

    /**
     * Sum of quantities over the distinct purchase tokens seen by load and addPurchases.
     */
    int getPurchaseTotal() {
        return purchaseTotal;
    }

    // キャッシュを破棄してデータベースから再読み込みする
    void clearAll(){
        // Purchase tokens and the total are left as they are, so the load below reads employees
        // again but skips purchases.
        this.cardIdsByEmployeeId.clear();
        this.employeesByCardId.clear();
        this.employeesById.clear();
        // Uses the context stored in AppPrefs because no context is passed in.
        Context cont = AppPrefs.getInstance().getContext();
        this.load(cont);
    }
}

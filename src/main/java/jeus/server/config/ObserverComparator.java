package jeus.server.config;

import java.util.Comparator;

/**
 * Notification order of the observers of an Observable. An Order annotation on the observer's
 * class places it absolutely (lower values first) or before or after the observer of another
 * query; the others follow the depth of their query, so that the observer of a list or a bean
 * runs before those of its parts. Observers that compare equal keep the order they were added in.
 */
public class ObserverComparator implements Comparator<Observer> {
    public int compare(Observer o1, Observer o2) {
        OrderInfo info1 = getOrderInfo(o1);
        OrderInfo info2 = getOrderInfo(o2);
        if (isPlacedBefore(info1, info2)) {
            return -1;
        }
        if (isPlacedBefore(info2, info1)) {
            return 1;
        }
        int result = Integer.compare(getAbsoluteOrder(info1), getAbsoluteOrder(info2));
        return result != 0 ? result : Integer.compare(info1.getDepth(), info2.getDepth());
    }

    private static boolean isPlacedBefore(OrderInfo info, OrderInfo other) {
        return (info.isBefore() && info.getBefore().equals(other.getQuery()))
                || (other.isAfter() && other.getAfter().equals(info.getQuery()));
    }

    private static int getAbsoluteOrder(OrderInfo info) {
        return info.isAbsolute() ? info.getOrder() : Integer.MAX_VALUE;
    }

    private static OrderInfo getOrderInfo(Observer observer) {
        Order order = observer.getClass().getAnnotation(Order.class);
        if (order == null) {
            return new OrderInfo(observer.getQuery(), "relative", null);
        }
        return new OrderInfo(observer.getQuery(), order.position(), order.value());
    }
}

CREATE TABLE R (A int, B int, NAME char(10));
CREATE TABLE S (B int, PRICE decimal, SHIPPED date);

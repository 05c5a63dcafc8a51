select *
from t_user where id = ${id}
